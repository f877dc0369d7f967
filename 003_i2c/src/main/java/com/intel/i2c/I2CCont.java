/*
 * Wraps one of two I2C core drivers, chosen by a core flag in the constructor, and offers
 * byte-width reads and writes, register access, multi-byte sequences and address probes on top of
 * it. Each public operation checks coreFlag and forwards to an Open or an Avalon variant. The Open
 * variants drive start, read, write and stop step by step, sleeping `delay` ms between steps. The
 * Avalon variants wrap each attempt in enable() and disable() and end with checkStatus(). Most
 * transfers make up to five attempts and log each failure through AppMain.myLogger rather than
 * throwing.
 */
package com.intel.i2c;

import com.intel.bts.AppMain;
import com.intel.bts.MasterService;
import com.intel.bts.SlaveService;

public class I2CCont {

    /**
     * Set once in a constructor. Every transfer goes through this driver, so one I2CCont always
     * talks to a single core.
     */
    private I2CDrv i2cDrv;

    /**
     * core 0 builds OpenCoreI2C and any other value builds AvalonI2C. coreFlag keeps the same
     * value so that later dispatch matches the driver built here.
     */
    public I2CCont(int core, MasterService ms, int base) {
        coreFlag = core;
        if (core == 0) {
            i2cDrv = new OpenCoreI2C(ms, base);
        } else {
            i2cDrv = new AvalonI2C(ms, base);
        }
    }

    /**
     * Makes the same choice as the other constructor, but builds the driver from a SlaveService
     * with no base address.
     */
    public I2CCont(int core, SlaveService ss) {
        coreFlag = core;
        if (core == 0) {
            i2cDrv = new OpenCoreI2C(ss);
        } else {
            i2cDrv = new AvalonI2C(ss);
        }
    }

    // OpenCore: start(addr, 1) = read, start(addr, 0) = write; read/write last argument 1 = last byte
    public int i2cReadOpen(int slaveAddr, int width)
    {
        // Assembles width bits MSB first, so width 16 reading 0x12 then 0x34 returns 0x1234; width
        // must be a multiple of 8. After five unacknowledged starts, or after an exception, it
        // returns 0, so the value alone cannot tell a failure from a zero read.
        int tryCnt = 0;
        int data;
        int ack;

        try {
            // tryCnt++ < 5 post-increments, so the body runs five times and sees tryCnt as 1 to 5,
            // which the log line reports.
            for(tryCnt = 0;tryCnt++ < 5;) {
                ack = i2cDrv.start(slaveAddr,1);
                if(i2cDrv.I2C_NOACK == ack) {
                    // Stopping after a NACK releases the bus before the next start.
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C start no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                data = 0;
                for(int i = width;i > 0;i -= 8){
                    // Only the final byte (i == 8) gets last = 1, so width 24 gives the flags 0,
                    // 0, 1. For a width such as 12, no byte would get the flag.
                    data = (data << 8) | i2cDrv.read(i == 8 ? 1 : 0);
                    Thread.sleep(delay);
                }
                return data;
            }
            return 0;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return 0;
    }

    /**
     * Reads length bytes into the array in bus order, marking only the final byte as last. It
     * returns null after five NACKed starts or an exception. Length 0 returns an empty array once
     * a start succeeds.
     */
    private int[] i2cSequenceReadOpen(int slaveAddr, int length)
    {
        int tryCnt = 0;
        int data[] = new int[length];
        int ack;

        try {
            for(tryCnt = 0;tryCnt++ < 5;) {
                ack = i2cDrv.start(slaveAddr,1);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C start no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                for(int i = 0;i < length;i++){
                    data[i] = i2cDrv.read((i == length - 1) ? 1 : 0);
                    Thread.sleep(delay);
                }
                return data;
            }
            return null;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return null;
    }

    /**
     * The acks of the data writes are not checked; only a NACKed start triggers a retry.
     * data.length is read before the try, so a null array throws to the caller. After five failed
     * starts the method returns without notice.
     */
    private void i2cSequenceWriteOpen(int slaveAddr, byte[] data)
    {
        int tryCnt = 0;
        int ack;
        int length = data.length;

        try {
            for(tryCnt = 0;tryCnt++ < 5;) {
                ack = i2cDrv.start(slaveAddr,0);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C start no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // bytes are sent from the end of the array to the start
                for(int i = (length - 1);i >= 0;i--){
                    i2cDrv.write(data[i],(i == 0) ? 1 : 0);
                    Thread.sleep(delay);
                }
                return;
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Each attempt enables the core, starts a read with restart, and queues one dummy write per
     * byte before collecting the bytes MSB first. Any NACK or driver exception is logged and
     * retried. The finally block disables the core after every attempt, including a successful
     * one. The method returns -1 after five failures, the same value as a 32-bit read of
     * 0xFFFFFFFF.
     */
    public int i2cReadAvalon(int slaveAddr, int width)
    {
        int tryCnt = 0;
        int data = 0;
        
        for(tryCnt = 0;tryCnt++ < 5;) {
            try {
                i2cDrv.enable();
                // Resetting data on each attempt keeps bytes from a failed attempt out of the
                // result.
                data = 0;

                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr,true,true)) {
                    throw new Exception("Start, NO ACK");
                }

                // one dummy write per byte to be read
                for(int i = width;i > 0;i -= 8){
                    // The final byte's dummy write passes true as the driver's stop argument.
                    i2cDrv.write(0,(i == 8) ? true :false);
                }

                for(int i = width;i > 0;i -= 8){
                    data = (data << 8) | i2cDrv.read();
                }

                // checkStatus is declared to throw. If it does, the attempt goes to the catch
                // block and is retried even though the bytes were read.
                i2cDrv.checkStatus();
                return data;
            } catch (Exception ex) {
                AppMain.myLogger.severe(String.format("addr 0x%x %s ",slaveAddr,ex.toString()));
            } finally {
                try {
                    i2cDrv.disable();
                } catch (Exception ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        }

        return -1;
    }

    /**
     * Unlike i2cReadAvalon, each byte's dummy write is followed directly by its read, and only the
     * last write carries stop. Returns null after five failed attempts.
     */
    private int[] i2cSequenceReadAvalon(int slaveAddr, int length)
    {
        int tryCnt = 0;
        int[] data = new int[length];
        
        for(tryCnt = 0;tryCnt++ < 5;) {
            try {
                i2cDrv.enable();

                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr,true,true)) {
                    throw new Exception("Start, NO ACK");
                }

                for(int i = 0;i < length;i++){
                    i2cDrv.write(0,(i == length - 1) ? true :false);
                    data[i] = i2cDrv.read();
                }

                i2cDrv.checkStatus();
                return data;
            } catch (Exception ex) {
                AppMain.myLogger.severe(String.format("addr 0x%x %s ",slaveAddr,ex.toString()));
            } finally {
                try {
                    i2cDrv.disable();
                } catch (Exception ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        }
        return null;
    }

    /**
     * Uses a write start without restart and sends bytes from the highest index down to data[0],
     * which carries stop. A NACK on any byte restarts the whole sequence on the next attempt.
     * break leaves the loop only after finally has disabled the core.
     */
    private void i2cSequenceWriteAvalon(int slaveAddr, byte[] data) 
    {
        int tryCnt = 0;
        int ack;
        int length = data.length;
        
        for(tryCnt = 0;tryCnt++ < 5;) {
            try {
                i2cDrv.enable();

                ack = i2cDrv.start(slaveAddr,false,false);
                if (i2cDrv.I2C_NOACK == ack) {
                    throw new Exception("Start, NO ACK");
                }

                for(int i = (length - 1);i >= 0;i--){
                    ack = i2cDrv.write(data[i],(i == 0) ? true :false);
                    if (i2cDrv.I2C_NOACK == ack) {
                        throw new Exception("Write, NO ACK");
                    }
                }

                i2cDrv.checkStatus();
                break;
            } catch (Exception ex) {
                AppMain.myLogger.severe(String.format("addr 0x%x %s ",slaveAddr,ex.toString()));
            } finally {
                try {
                    i2cDrv.disable();
                } catch (Exception ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Sends the low width bits of data MSB first, so width 16 with 0x1234 writes 0x12 and then
     * 0x34, the second flagged last. A NACK on any byte except the last stops the bus and retries
     * the whole transfer; a NACK on the last byte is ignored. After five failed attempts it
     * returns silently.
     */
    public void i2cWriteOpen(int slaveAddr, int data, int width)
    {
        int tryCnt = 0;
        int ack;

        try {
            // The label lets the byte loop below jump straight to the next outer attempt.
            retry:
            for(tryCnt = 0;tryCnt++ < 5;) {
                ack = i2cDrv.start(slaveAddr,0);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C start no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                for(int i = width;i > 0;i -= 8){
                    // (data >> (i - 8)) & 0xFF picks the current byte; at i = 16 it takes bits 15
                    // to 8.
                    ack = i2cDrv.write((data >> (i - 8)) & 0xFF,(i == 8) ? 1 : 0);
                    if((i > 8) &&(i2cDrv.I2C_NOACK == ack)) {
                        i2cDrv.stop();
                        AppMain.myLogger.info(String.format("I2C write no ack: %d",tryCnt));
                        continue retry;
                    }
                    Thread.sleep(delay);
                }
                return;
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Uses the same MSB-first byte order as i2cWriteOpen, but every byte, including the last, must
     * be acknowledged or the attempt is retried.
     */
    public void i2cWriteAvalon(int slaveAddr, int data, int width)
    {
        int tryCnt = 0;
        int ack;
        
        for(tryCnt = 0;tryCnt++ < 5;) {
            try {
                i2cDrv.enable();

                ack = i2cDrv.start(slaveAddr,false,false);
                if (i2cDrv.I2C_NOACK == ack) {
                    throw new Exception("Start, NO ACK");
                }

                for(int i = width;i > 0;i -= 8){
                    ack = i2cDrv.write((data >> (i - 8)) & 0xFF,(i == 8) ? true :false);
                    if (i2cDrv.I2C_NOACK == ack) {
                        throw new Exception("Write, NO ACK");
                    }
                }

                i2cDrv.checkStatus();
                break;
            } catch (Exception ex) {
                AppMain.myLogger.severe(String.format("addr 0x%x %s ",slaveAddr,ex.toString()));
            } finally {
                try {
                    i2cDrv.disable();
                } catch (Exception ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Writes the register index in a write transaction, then issues a second start in the read
     * direction without a stop in between, and reads width bits MSB first. Returns -1 after five
     * NACKed attempts and -2 after an exception. No delay is inserted between the read bytes.
     */
    public int readRegOpen(int slaveAddr,int reg, int width)
    {
        int tryCnt = 0;
        int data;
        int ack;

        try {
            for(tryCnt = 0;tryCnt++ < 5;) {
                ack = i2cDrv.start(slaveAddr, 0);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C start no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // reg is passed whole with last = 0, so the driver decides how many of its bits go
                // out.
                ack = i2cDrv.write(reg,0);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C write no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // A repeated start turns the bus around for reading.
                ack = i2cDrv.start(slaveAddr,1);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C restart no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                data = 0;
                for(int i = width;i > 0;i -= 8){
                    data = (data << 8) | i2cDrv.read((i == 8) ? 1 : 0);
                }
                return data;
            }
            AppMain.myLogger.info("readReg16: I2C read no ack!");
            return -1;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return -2;
    }

    /**
     * The loop header counts tryCnt from 0 to 4, which still gives five attempts. The sequence is
     * a write start, the register byte without stop, a read start with restart, then dummy writes
     * and reads as in i2cReadAvalon. Returns -1 after five failures.
     */
    public int readRegAvalon(int slaveAddr,int reg, int width)
    {
        int tryCnt = 0;
        int data;
        
        for(tryCnt = 0;tryCnt < 5;tryCnt++) {
            try {
                i2cDrv.enable();

                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr,false,false)) {
                    throw new Exception("Start, NO ACK");
                }

                if (i2cDrv.I2C_NOACK == i2cDrv.write(reg,false)) {
                    throw new Exception("Write, NO ACK");
                }

                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr,true,true)) {
                    throw new Exception("Start, NO ACK");
                }

                for(int i = width;i > 0;i -= 8){
                    i2cDrv.write(0,(i == 8) ? true :false);
                }

                data = 0;
                for(int i = width;i > 0;i -= 8){
                    data = (data << 8) | i2cDrv.read();
                }

                i2cDrv.checkStatus();
                return data;
            } catch (Exception ex) {
                AppMain.myLogger.severe(String.format("addr 0x%x, reg 0x%x %s ",slaveAddr,reg,ex.toString()));
            } finally {
                try {
                    i2cDrv.disable();
                } catch (Exception ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        }

        return -1;
    }

    /**
     * Sends data least significant byte first after the register, so width 16 with 0x1234 writes
     * 0x34 and then 0x12, the reverse of i2cWriteOpen. Each value passed is data >> i without
     * masking, which leaves any trimming to the driver. A NACK on the register or on a non-final
     * data byte restarts the transfer.
     */
    public void writeRegOpen(int slaveAddr, int reg, int data, int width)
    {
        int tryCnt = 0;
        int ack;
        
        try {
            retry:
            for(tryCnt = 0;tryCnt++ < 5;) {
                ack = i2cDrv.start(slaveAddr,0);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C start no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                ack = i2cDrv.write(reg,0);
                if(i2cDrv.I2C_NOACK == ack) {
                    i2cDrv.stop();
                    AppMain.myLogger.info(String.format("I2C write no ack: %d",tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // The final byte is the one where i == width - 8; for width 32 that is i = 24.
                for(int i = 0;i < width;i += 8){
                    ack = i2cDrv.write(data >> i,(i == (width - 8)) ? 1 : 0);
                    if((i != (width - 8)) && (i2cDrv.I2C_NOACK == ack)) {
                        i2cDrv.stop();
                        AppMain.myLogger.info(String.format("I2C write no ack: %d",tryCnt));
                        continue retry;
                    }
                    Thread.sleep(delay);
                }
                return;
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Uses LSB-first order like writeRegOpen, but masks each byte to 0xFF and checks every ack.
     * Width 32 with 0x11223344 sends 0x44, 0x33, 0x22 and 0x11, and the last byte carries stop.
     */
    public void writeRegAvalon(int slaveAddr, int reg, int data, int width)
    {
        int tryCnt = 0;

        for(tryCnt = 0;tryCnt < 5;tryCnt++) {
            try {
                i2cDrv.enable();

                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr,false,false)) {
                    throw new Exception("Start, NO ACK");
                }

                if (i2cDrv.I2C_NOACK == i2cDrv.write(reg,false)) {
                    throw new Exception("Write0, NO ACK");
                }

                for(int i = 0;i < width;i += 8){
                    if (i2cDrv.I2C_NOACK == i2cDrv.write((data >> i) & 0xFF,(i == (width - 8)) ? true :false)) {
                        throw new Exception("Write1, NO ACK, width:" + width + ", data:" + data);
                    }
                }
                i2cDrv.checkStatus();
                break;
            } catch (Exception ex) {
                AppMain.myLogger.severe(String.format("addr 0x%x, reg 0x%x %s ",slaveAddr,reg,ex.toString()));
            } finally {
                try {
                    i2cDrv.disable();
                } catch (Exception ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Probes once with a read start, with no retries. Returns 0 on a NACK and 1 on an ack, and
     * stops the bus in both cases. It also returns 1 when the driver throws.
     */
    public int i2cScanOpen(int slaveAddr)
    {
        int ack;
        
        try {
            ack = i2cDrv.start(slaveAddr,1);
            if(i2cDrv.I2C_NOACK == ack) {
                i2cDrv.stop();
                return 0;
            }
            i2cDrv.stop();
            return 1;

        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        return 1;
    }

    /**
     * Sends a write start, then the address value itself as a data byte with stop. Returns 0 if
     * either step is NACKed and 1 otherwise, including when the driver throws. Returning from
     * inside the try still runs finally, so every path disables the core.
     */
    public int i2cScanAvalon(int slaveAddr)
    {
        try {
            i2cDrv.enable();

            if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr,false,false)) {
                return 0;
            }

            if (i2cDrv.I2C_NOACK == i2cDrv.write(slaveAddr,true)) {
                return 0;
            }

            i2cDrv.checkStatus();
        } catch (Exception ex) {
            AppMain.myLogger.severe(String.format("I2C scan addr 0x%x failed",slaveAddr));
            return 1;
        } finally {
            try {
                i2cDrv.disable();
            } catch (Exception ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }

        return 1;
    }

    /**
     * Unlike the transfer methods, init and exit let driver exceptions reach the caller.
     */
    public void init(int clk, int speed) throws Exception {
        i2cDrv.init(clk, speed);
    }

    public void exit() throws Exception {
        i2cDrv.exit();
    }

    /**
     * coreFlag 0 goes to the Open variant and any other value to Avalon. The method name fixes the
     * width, and failure returns 0 on the Open path and -1 on the Avalon path.
     */
    public int i2cRead8(int slaveAddr)
    {
        return (coreFlag == 0) ?
            i2cReadOpen(slaveAddr, 8) :
            i2cReadAvalon(slaveAddr, 8);
    }

    public int i2cRead16(int slaveAddr)
    {
        return (coreFlag == 0) ?
            i2cReadOpen(slaveAddr, 16) :
            i2cReadAvalon(slaveAddr, 16);
    }

    public int i2cRead24(int slaveAddr)
    {
        return (coreFlag == 0) ?
            i2cReadOpen(slaveAddr, 24) :
            i2cReadAvalon(slaveAddr, 24);
    }

    public int i2cRead32(int slaveAddr)
    {
        return (coreFlag == 0) ?
            i2cReadOpen(slaveAddr, 32) :
            i2cReadAvalon(slaveAddr, 32);
    }

    /**
     * The 8-, 16-, 24- and 32-bit writes send MSB first and report no failure to the caller.
     */
    public void i2cWrite8(int slaveAddr, int data)
    {
        if (coreFlag == 0) {
            i2cWriteOpen(slaveAddr, data, 8);
        } else {
            i2cWriteAvalon(slaveAddr, data , 8);
        }
    }

    public void i2cWrite16(int slaveAddr, int data)
    {
        if (coreFlag == 0) {
            i2cWriteOpen(slaveAddr, data, 16);
        } else {
            i2cWriteAvalon(slaveAddr, data , 16);
        }
    }

    public void i2cWrite24(int slaveAddr, int data)
    {
        if (coreFlag == 0) {
            i2cWriteOpen(slaveAddr, data, 24);
        } else {
            i2cWriteAvalon(slaveAddr, data , 24);
        }
    }

    public void i2cWrite32(int slaveAddr, int data)
    {
        if (coreFlag == 0) {
            i2cWriteOpen(slaveAddr, data, 32);
        } else {
            i2cWriteAvalon(slaveAddr, data , 32);
        }
    }

    /**
     * Returns null when all attempts fail on either core.
     */
    public int[] i2cSequenceRead(int slaveAddr, int length)
    {
        return (coreFlag == 0) ?
            i2cSequenceReadOpen(slaveAddr, length) :
            i2cSequenceReadAvalon(slaveAddr, length);
    }

    public void i2cSequenceWrite(int slaveAddr, byte[] data)
    {
        if (coreFlag == 0) {
            i2cSequenceWriteOpen(slaveAddr, data);
        } else {
            i2cSequenceWriteAvalon(slaveAddr, data);
        }
    }

    /**
     * Open failures return -1 (all NACKs) or -2 (exception); Avalon failures return -1.
     */
    public int readReg8(int slaveAddr,int reg)
    {
        return (coreFlag == 0) ?
            readRegOpen(slaveAddr, reg, 8) :
            readRegAvalon(slaveAddr, reg, 8);
    }

    public int readReg16(int slaveAddr,int reg)
    {
        return (coreFlag == 0) ?
            readRegOpen(slaveAddr, reg, 16) :
            readRegAvalon(slaveAddr, reg, 16);
    }

    public int readReg32(int slaveAddr,int reg)
    {
        return (coreFlag == 0) ?
            readRegOpen(slaveAddr, reg, 32) :
            readRegAvalon(slaveAddr, reg, 32);
    }

    /**
     * Register writes go LSB first on both cores.
     */
    public void writeReg8(int slaveAddr, int reg, int data)
    {
        if (coreFlag == 0) {
            writeRegOpen(slaveAddr, reg, data, 8);
        } else {
            writeRegAvalon(slaveAddr, reg, data, 8);
        }
    }

    public void writeReg16(int slaveAddr, int reg, int data)
    {
        if (coreFlag == 0) {
            writeRegOpen(slaveAddr, reg, data, 16);
        } else {
            writeRegAvalon(slaveAddr, reg, data, 16);
        }
    }

    public void writeReg32(int slaveAddr, int reg, int data)
    {
        if (coreFlag == 0) {
            writeRegOpen(slaveAddr, reg, data, 32);
        } else {
            writeRegAvalon(slaveAddr, reg, data, 32);
        }
    }

    /**
     * Returns 1 for an acknowledging address and 0 for no ack.
     */
    public int i2cScan(int slaveAddr)
    {
        return (coreFlag == 0) ?
            i2cScanOpen(slaveAddr) :
            i2cScanAvalon(slaveAddr);
    }

    /**
     * Only the Open paths sleep for this many milliseconds. A negative value makes Thread.sleep
     * throw, and those methods then log the exception and give up.
     */
    public void setDelay(int ms)
    {
        delay = ms;
    }

    /**
     * Must equal the constructor's core argument. Any nonzero value routes to the Avalon methods.
     */
    private int coreFlag = 0; //0:OPENCORE, 1:AVALON

    /**
     * Default pause of 10 ms between Open bus steps.
     */
    private int delay = 10;
}
