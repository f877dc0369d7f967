/*
 * Overrides the OpenCores I2C driver's IORD and IOWR so register accesses go either through a
 * MasterService at an absolute address or through a SlaveService at an offset, chosen once by the
 * constructor. Higher-level helpers build I2C transactions from the inherited I2C_start,
 * I2C_write, I2C_read and I2C_stop calls. They cover plain reads and writes of one to four bytes,
 * and register reads and writes that first send a register index. Each helper retries up to five
 * times, calling I2C_stop and logging at INFO whenever a step returns ack 1, and sleeps delay
 * milliseconds between bus steps.
 */
package com.intel.bts;

import com.altera.opencores_i2c.Opencores_i2c_driver;

import java.util.logging.Level;

public class I2CCont extends Opencores_i2c_driver {
    /**
     * Master mode: IORD and IOWR add base to the byte offset. delay stays 0 here, so the
     * Thread.sleep(0) calls add no real pause.
     */
    public I2CCont(MasterService ms) {
        masterService = ms;
        isMasterService = true;
    }

    /**
     * Slave mode: the base argument to IORD and IOWR is ignored, and only the byte offset reaches
     * the SlaveService.
     */
    public I2CCont(SlaveService ss) {
        slaveService = ss;
        isMasterService = false;
    }

    /**
     * delay is the pause in milliseconds passed to Thread.sleep between bus steps. It must not be
     * negative: Thread.sleep throws IllegalArgumentException for a negative value, which every
     * helper catches and logs as SEVERE.
     */
    public I2CCont(MasterService ms, int delay) {
        masterService = ms;
        isMasterService = true;
        this.delay = delay;
    }

    public I2CCont(SlaveService ss, int delay) {
        slaveService = ss;
        isMasterService = false;
        this.delay = delay;
    }

    @Override
    public int IORD(int base, int offset) throws Exception {
        if (isMasterService) {
            // offset counts 32-bit registers, so shifting it left by 2 turns it into a byte
            // offset: base 256 with offset 3 reads address 268.
            return masterService.masterRead32(base + (offset << 2));
        } else {
            // base is dropped here, so calls with different base values but the same offset reach
            // the same slave address.
            return slaveService.slaveRead32(offset << 2);
        }
    }

    @Override
    public void IOWR(int base, int offset, int data) throws Exception {
        if (isMasterService) {
            // Same address arithmetic as IORD; data is passed through whole.
            masterService.masterWrite32(base + (offset << 2), data);
        } else {
            slaveService.slaveWrite32(offset << 2, data);
        }
    }

    // Read 8-bit register
    public int i2cRead8(int i2c_base, int dev_addr) {
        int temp, tryCnt, ack;

        try {
            tryCnt = 0;
            // Post-increment: the body runs with tryCnt 1 to 5, giving five attempts, and the log
            // shows #1 to #5.
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 1);
                // A return of 1 from I2C_start is handled as no acknowledge, as the log text says;
                // any other value proceeds. Read helpers pass 1 as the last start argument, and
                // write helpers pass 0.
                if (1 != ack) {
                    Thread.sleep(delay);
                    // Start reading the register
                    temp = I2C_read(i2c_base, 1);
                    Thread.sleep(delay);
                    return temp;
                } else {
                    // The stop comes before the retry, so the next attempt begins with a new
                    // I2C_start.
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cRead8: I2C_start no ack, tryCnt #{0}", tryCnt);
                }
            }
            // After five unacknowledged starts, and also on any exception, the result is 0, the
            // same value a device reading zero would give.
            return 0;
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, is logged as SEVERE and ends all
            // remaining retries.
            AppMain.myLogger.severe(ex.toString());
            return 0;
        }
    }

    // read 16-bit register
    public int i2cRead16(int i2c_base, int dev_addr) {
        int temp, temp1, tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 1);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cRead16: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    // Read the high byte
                    temp = I2C_read(i2c_base, 0);
                    Thread.sleep(delay);
                    // Start reading the low byte
                    temp1 = I2C_read(i2c_base, 1);
                    Thread.sleep(delay);
                    // High byte first: reads of 18 and 52 combine to (18 << 8) | 52 = 4660,
                    // provided each read yields a value below 256.
                    return (temp << 8) | temp1;
                }
            }
            return 0;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return 0;
        }
    }

    // read 24-bit register
    public int i2cRead24(int i2c_base, int dev_addr) {
        int temp, temp1, temp2, tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 1);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cRead24: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    // Read the high byte
                    temp = I2C_read(i2c_base, 0);
                    Thread.sleep(delay);
                    // Read the middle byte
                    temp1 = I2C_read(i2c_base, 0);
                    Thread.sleep(delay);
                    // Start Reading the low byte
                    temp2 = I2C_read(i2c_base, 1);
                    Thread.sleep(delay);
                    // Bytes 18, 52 and 86 combine to (18 << 16) | (52 << 8) | 86 = 1193046.
                    return (temp << 16) | (temp1 << 8) | temp2;
                }
            }
            return 0;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return 0;
        }
    }

    // read 32-bit register
    public int i2cRead32(int i2c_base, int dev_addr) {
        int temp, temp1, temp2, temp3, tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 1);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cRead32: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    // Read the high byte
                    temp = I2C_read(i2c_base, 0);
                    Thread.sleep(delay);
                    // Read the middle byte
                    temp1 = I2C_read(i2c_base, 0);
                    Thread.sleep(delay);
                    // Read the middle low byte
                    temp2 = I2C_read(i2c_base, 0);
                    Thread.sleep(delay);
                    // Stat reading the low byte
                    temp3 = I2C_read(i2c_base, 1);
                    Thread.sleep(delay);
                    // A high byte of 128 or more sets bit 31, so the int result is negative.
                    return (temp << 24) | (temp1 << 16) | (temp2 << 8) | temp3;
                }
            }
            return 0;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return 0;
        }
    }

    /**
     * Unlike the register helpers, the write helpers return nothing, so after five failures the
     * only trace is the INFO log entries.
     */
    public void i2cWrite8(int i2c_base, int dev_addr, int data) {
        int tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 0);
                if (1 != ack) {
                    Thread.sleep(delay);
                    // Masking keeps only the low 8 bits: data 300 sends 44. The result of this
                    // final write is not checked.
                    I2C_write(i2c_base, data & 0xFF, 1);
                    Thread.sleep(delay);
                    return;
                } else {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cWrite8: I2C_start no ack, tryCnt #{0}", tryCnt);
                }
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    // write Value to I2C Opencores for 16-bit resolution devices
    public void i2cWrite16(int i2c_base, int dev_addr, int data) {
        int tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 0);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cWrite16: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    // Write the data to the register
                    ack = I2C_write(i2c_base, (data >> 8) & 0xFF, 0);
                    if (1 != ack) {
                        Thread.sleep(delay);
                        I2C_write(i2c_base, data & 0xFF, 1);
                        Thread.sleep(delay);
                        return;
                    } else {
                        I2C_stop(i2c_base);
                        AppMain.myLogger.log(Level.INFO, "i2cWrite16: I2C_write no ack, tryCnt #{0}", tryCnt);
                    }
                }
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    // write Value to I2C Opencores for 24-bit resolution devices
    public void i2cWrite24(int i2c_base, int dev_addr, int data) {
        int tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 0);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cWrite24: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    // Write the data to the register
                    ack = I2C_write(i2c_base, (data >> 16) & 0xFF, 0);
                    if (1 == ack) {
                        I2C_stop(i2c_base);
                        AppMain.myLogger.log(Level.INFO, "i2cWrite24: I2C_write no ack, tryCnt #{0}", tryCnt);
                    } else {
                        Thread.sleep(delay);
                        // Write the data to the register
                        ack = I2C_write(i2c_base, (data >> 8) & 0xFF, 0);
                        if (1 != ack) {
                            Thread.sleep(delay);
                            I2C_write(i2c_base, data & 0xFF, 1);
                            Thread.sleep(delay);
                            return;
                        } else {
                            I2C_stop(i2c_base);
                            // A no-ack on the middle byte also restarts from I2C_start. The final
                            // byte's ack is not checked.
                            AppMain.myLogger.log(Level.INFO, "i2cWrite24: I2C_write no ack, tryCnt #{0}", tryCnt);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    // write Value to I2C Opencores for 32-bit resolution devices
    public void i2cWrite32(int i2c_base, int dev_addr, int data) {
        int tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Set the I2C device address
                ack = I2C_start(i2c_base, dev_addr, 0);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "i2cWrite32: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    // Write the data to the register
                    ack = I2C_write(i2c_base, (data >> 24) & 0xFF, 0);
                    if (1 == ack) {
                        I2C_stop(i2c_base);
                        AppMain.myLogger.log(Level.INFO, "i2cWrite32: I2C_write no ack, tryCnt #{0}", tryCnt);
                    } else {
                        Thread.sleep(delay);
                        ack = I2C_write(i2c_base, (data >> 16) & 0xFF, 0);
                        if (1 == ack) {
                            I2C_stop(i2c_base);
                            AppMain.myLogger.log(Level.INFO, "i2cWrite32: I2C_write no ack, tryCnt #{0}", tryCnt);
                        } else {
                            Thread.sleep(delay);
                            ack = I2C_write(i2c_base, (data >> 8) & 0xFF, 0);
                            if (1 != ack) {
                                Thread.sleep(delay);
                                I2C_write(i2c_base, data & 0xFF, 1);
                                Thread.sleep(delay);
                                return;
                            } else {
                                I2C_stop(i2c_base);
                                AppMain.myLogger.log(Level.INFO, "i2cWrite32: I2C_write no ack, tryCnt #{0}", tryCnt);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public int readReg8(int i2c_base, int i2c_addr, int reg) {
        int tryCnt,
                ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                // Two phases: address the device with write flag 0 and send the register index,
                // then call I2C_start again with flag 1 to read, with no I2C_stop between them.
                ack = I2C_start(i2c_base, i2c_addr, 0);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "readReg8: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    ack = I2C_write(i2c_base, reg, 0);
                    if (1 == ack) {
                        I2C_stop(i2c_base);
                        AppMain.myLogger.log(Level.INFO, "readReg8: I2C_write no ack, tryCnt #{0}", tryCnt);
                    } else {
                        Thread.sleep(delay);
                        // This second start follows the index write without a stop, and the log
                        // calls it a restart.
                        ack = I2C_start(i2c_base, i2c_addr, 1);
                        if (1 != ack) {
                            Thread.sleep(delay);
                            // One byte is read and returned at once, with no trailing sleep.
                            return I2C_read(i2c_base, 1);
                        } else {
                            I2C_stop(i2c_base);
                            AppMain.myLogger.log(Level.INFO, "readReg8: I2C_restart no ack, tryCnt #{0}", tryCnt);
                        }
                    }
                }
            }
            AppMain.myLogger.info("readReg8: I2C read no ack!");
            // -1 after five failed attempts and -2 on exception. Both lie outside 0 to 255, so a
            // caller can tell them from a byte value, provided I2C_read yields one.
            return -1;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return -2;
        }
    }

    public int readReg16(int i2c_base, int i2c_addr, int reg) {
        int temp, temp1, tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                ack = I2C_start(i2c_base, i2c_addr, 0);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "readReg16: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    ack = I2C_write(i2c_base, reg, 0);
                    if (1 == ack) {
                        I2C_stop(i2c_base);
                        AppMain.myLogger.log(Level.INFO, "readReg16: I2C_write no ack, tryCnt #{0}", tryCnt);
                    } else {
                        Thread.sleep(delay);
                        ack = I2C_start(i2c_base, i2c_addr, 1);
                        if (1 == ack) {
                            I2C_stop(i2c_base);
                            AppMain.myLogger.log(Level.INFO, "readReg16: I2C_restart no ack, tryCnt #{0}", tryCnt);
                        } else {
                            Thread.sleep(delay);
                            // Read the high byte
                            temp = I2C_read(i2c_base, 0);
                            Thread.sleep(delay);
                            // Start Reading the lower byte
                            temp1 = I2C_read(i2c_base, 1);
                            Thread.sleep(delay);
                            // Same high-byte-first combination as i2cRead16; failures give -1 or
                            // -2 as in readReg8.
                            return (temp << 8) | temp1;
                        }
                    }
                }
            }
            AppMain.myLogger.info("readReg16: I2C read no ack!");
            return -1;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return -2;
        }
    }

    public int writeReg8(int i2c_base, int i2c_addr, int reg, int data) {
        int tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                ack = I2C_start(i2c_base, i2c_addr, 0);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "writeReg8: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    // reg and data are passed unmasked, unlike in i2cWrite8. The method returns 0
                    // once the register index is acknowledged, because the data write's result is
                    // ignored.
                    ack = I2C_write(i2c_base, reg, 0);
                    if (1 != ack) {
                        Thread.sleep(delay);
                        I2C_write(i2c_base, data, 1);
                        Thread.sleep(delay);
                        return 0;
                    } else {
                        I2C_stop(i2c_base);
                        AppMain.myLogger.log(Level.INFO, "writeReg8: I2C_write reg no ack, tryCnt #{0}", tryCnt);
                    }
                }
            }
            AppMain.myLogger.info("writeReg8: I2C write no ack!");
            return -1;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return -2;
        }
    }

    public int writeReg16(int i2c_base, int i2c_addr, int reg, int data) {
        int tryCnt, ack;

        try {
            tryCnt = 0;
            while (tryCnt++ < 5) {
                ack = I2C_start(i2c_base, i2c_addr, 0);
                if (1 == ack) {
                    I2C_stop(i2c_base);
                    AppMain.myLogger.log(Level.INFO, "writeReg16: I2C_start no ack, tryCnt #{0}", tryCnt);
                } else {
                    Thread.sleep(delay);
                    ack = I2C_write(i2c_base, reg, 0);
                    if (1 == ack) {
                        I2C_stop(i2c_base);
                        AppMain.myLogger.log(Level.INFO, "writeReg16: I2C_write reg no ack, tryCnt #{0}", tryCnt);
                    } else {
                        Thread.sleep(delay);
                        // The order is the reverse of i2cWrite16: data itself goes first (logged
                        // as data low), then data >> 8, both unmasked. Data 4660 passes 4660, then
                        // 18.
                        ack = I2C_write(i2c_base, data, 0);
                        if (1 != ack) {
                            Thread.sleep(delay);
                            I2C_write(i2c_base, data >> 8, 1);
                            Thread.sleep(delay);
                            return 0;
                        } else {
                            I2C_stop(i2c_base);
                            AppMain.myLogger.log(Level.INFO, "writeReg16: I2C_write data low no ack, tryCnt #{0}", tryCnt);
                        }
                    }
                }
            }
            AppMain.myLogger.info("writeReg16: I2C write no ack!");
            // -1 after five failed attempts, -2 on exception, and 0 above on success.
            return -1;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return -2;
        }
    }

    /**
     * The constructor sets exactly one of the two services; isMasterService says which one, and
     * the other stays null.
     */
    private MasterService masterService = null;
    private SlaveService slaveService = null;
    private final boolean isMasterService;
    /**
     * Milliseconds slept between bus steps; 0 unless a delay constructor set it.
     */
    private int delay = 0;
}
