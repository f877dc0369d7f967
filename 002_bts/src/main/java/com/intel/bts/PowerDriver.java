/*
 * Reads voltage, current and temperature from chips on two I2C controllers and turns the raw
 * register words into scaled numbers. A read method such as readLtc3884, readEM2130 or readLtc2497
 * stores its results in the private voltage and current fields. getVoltage and getCurrent return
 * whatever the last read left there, so callers read before they get. readEM2130 and both
 * readLtm467x methods address the chip set by setChipAddr, which must be called first. Raw words
 * are byte-swapped with swap16 and decoded by conv_16L, conv_11L or code2voltage.
 */
package com.intel.bts;

import com.intel.i2c.I2CCont;

import java.io.IOException;

public class PowerDriver {
    /**
     * Built on the second controller in the constructor; only readAdcbyRail uses it.
     */
    private Adc adc;
    protected PowerView pwrView;

    /* I2C address for OPENCORE. */
    private static final int OPENCORE_I2C_ADDR = 0x00;

    private I2CCont i2cCont;
    /**
     * Second controller, on the view's pwrI2cMasterService, which feeds adc.
     */
    private I2CCont PwrI2CCont;

    /* Max1619 temperature sensor, on connectivity section of schematic. */
    private static final int MAX1619ADDR = 0x4C;

    /**
     * Target of readEM2130 and both readLtm467x methods; changed by setChipAddr.
     */
    private int chipAddr = 0x4F;

    private static final int LTC3884ADDR = 0x47;

    /* Power monitor register defines. */
    private static final int CMD_MFR_PWM_MODE = 0xC7;
    private static final int CMD_READ_VIN = 0x88;
    private static final int CMD_READ_IIN = 0x89;
    private static final int CMD_READ_VOUT = 0x8b;
    private static final int CMD_READ_IOUT = 0x8C;

    /**
     * Results of the latest read; a read that returns early can leave the earlier values in place.
     */
    private double current;
    private double voltage;

    public PowerDriver(PowerView pv) {
        this.pwrView = pv;
        // Any exception is only logged, so a failure part way through leaves the later fields,
        // such as PwrI2CCont and adc, null.
        try {
            i2cCont = new I2CCont(1, pwrView.i2cMasterService, PowerView.AVALON_I2C_ADDR);
            i2cCont.init(50000000, 0);
            i2cCont.setDelay(0);
            // Checks, and if needed rewrites, the gain as soon as the first controller is ready.
            this.setLtc3884IinCalGain();

            PwrI2CCont = new I2CCont(1, pwrView.pwrI2cMasterService, PowerView.PWRMAX_AVALON_I2C_ADDR);
            PwrI2CCont.init(50000000, 0);
            adc = new Adc(PwrI2CCont);
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public int getBoardTemp() {
        // MAX1619 temperatures are two's-complement bytes.
        int ret = (byte) i2cCont.readReg8(MAX1619ADDR, 0);
        /* Average register 0 of both MAX1619 sensors */
        ret = (ret + (byte) i2cCont.readReg8(MAX1619ADDR + 2, 0)) / 2;
        // Integer division truncates toward zero, so readings of 25 and 26 give 25, and -1 and -2
        // give -1.
        return ret;
    }

    public int getFpgaCoreTemp() {
        // Register 1 of the sensor at MAX1619ADDR, sign-extended like getBoardTemp.
        return (byte) i2cCont.readReg8(MAX1619ADDR, 1);
    }

    public int getFpgaXcvrTemp() {
        // Register 1 of the sensor at MAX1619ADDR + 2.
        return (byte) i2cCont.readReg8(MAX1619ADDR + 2, 1);
    }

    /**
     * 32-bit read and write through the view's sysMasterService; IOException passes to the caller.
     */
    public int maxReadAccess(int address) throws IOException {
        return pwrView.sysMasterService.masterRead32(address);
    }

    public void maxWriteAccess(int address, int val) throws IOException {
        pwrView.sysMasterService.masterWrite32(address, val);
    }

    public double conv_16L(int tmp)
    {
        // The factor is 2^-12 times 1000, applied to the unsigned 16-bit word, so 0x1000 (4096)
        // gives 1000.0.
        double flac = 0.0001220703125 * 1000;
        return (flac * (tmp & 0xFFFF));
    }

    /*
     * function to convert 11 bit linear data to a value.
     */
    public double conv_11L(int tmp)
    {
        // The low 11 bits are a signed mantissa; a set bit 10 extends the sign, so 0x7FF becomes
        // -1.
        int y = tmp & 0x07FF;
        double flac = 1;

        if ((y & 0x0400) == 1024)
        {
            y = y | 0xFFFFF800;
        }

        // For a 16-bit word, as swap16 returns, the rest of tmp is a 5-bit exponent.
        int n = tmp >> 11;
        // A set bit 4 marks a negative exponent whose magnitude is 31 - n + 1, so n = 31 halves
        // the mantissa once.
        if ((n & 0x10) == 16)
        {
            /* the exponent is negative */
            n = 31 - n;
            n++;
            for(int i = 0; i < n; i++) {
                flac /= 2;
            }
        }
        else
        {
            for(int i = 0; i < n; i++) {
                flac *= 2;
            }
        }
        // Example: 0xF801 gives mantissa 1 and exponent -1, so the result is 0.5.
        return flac * y;
    }

    public int swap16(int data)
    {
        // Swaps the two low bytes, so 0x3412 becomes 0x1234; + binds tighter than &, so the mask
        // applies to the sum.
        return ((data & 0x00FF) << 8) + ((data & 0xFF00) >> 8) & 0xFFFF;
    }

    /*
     * Convert an LTC2497 conversion code to a differential voltage.
     */
    public double code2voltage(int code) {
        // Drops the 6 low bits, then subtracts 2^17 so that a midscale code reads as zero.
        code = (code >> 6) - 0x00020000;
        double volt = code;
        // Divides by 2^17 and scales by 0.300: a shifted code of 0x30000 gives 65536 / 131072 *
        // 0.3 = 0.15, and Math.abs drops the sign.
        volt /= 131072;
        volt *= 0.300;
        return Math.abs(volt);
    }

    /**
     * Writes channelArray[index] to register 0 of the device at addrArray[index], waits 50 ms and
     * reads VOUT. Only voltage is updated, and index must be 0 to 7.
     */
    public void readLtc2987(int index) {
        int read_data = 0;
        int[] channelArray = {2, 3, 4, 5, 6, 7, 0, 1};
        int[] addrArray = {0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5d, 0x5d};


        try {
            /* setup mux. */
            i2cCont.writeReg8(addrArray[index], 0, channelArray[index]);
            Thread.sleep(50);
            read_data = i2cCont.readReg16(addrArray[index], CMD_READ_VOUT);
            read_data = swap16(read_data);
            voltage = conv_16L(read_data);
        } catch (InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        return;
    }

    public int readLtc2497(int channel) {
        int ret = 0;
        int read_data = 0;
        int dev_addr   = 0x14;
        /* current shunt resistor value for each channel */
        double[] ohmArray = {10,10,10,10, 10, 0.25, 1, 1};
        int[] channelArray = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};
        // The command byte is 0xA0 with the channel in the low bits; channel must be 0 to 7 to
        // index both arrays.
        int inputData = 0xA0 | channelArray[channel];

        try {
            i2cCont.i2cWrite8(dev_addr, inputData);
            /* wait for the conversion */
            Thread.sleep(200);
            // Reads the 24-bit result of the conversion started by the write above.
            read_data = i2cCont.i2cRead24(dev_addr);
            double diffVoltage = code2voltage(read_data);
            // Differential volts times 10^6 over the channel's ohmArray value, so 0.15 V on
            // channel 0 (10) gives 15000. Voltage is set to 0, so the window shows -- for voltage
            // and power.
            current = diffVoltage * 1000 * 1000 / ohmArray[channel];
            voltage = 0.0f;
        } catch (InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        // Always returns 0; the results are only in the fields.
        return ret;
    }

    public void readAdcbyRail(int rail) {
        // Only rails 2, 3, 4, 7, 8, 9, 10 and 11 change a field, with rails 10 and 11 also zeroing
        // current; any other rail leaves both fields unchanged.
        if (rail > 1) {
            switch (rail) {
                case 7:
                    voltage = adc.getData(5);
                    break;
                case 2:
                case 3:
                case 4:
                    voltage = adc.getData(7);
                    break;
                case 9:
                    voltage = adc.getData(6);
                    break;
                case 8:
                    voltage = adc.getData(4);
                    break;
                case 10:
                    current = 0.0f;
                    voltage = adc.getData(3);
                    break;
                case 11:
                    current = 0.0f;
                    voltage = adc.getData(8);
                    break;

            }
        }
    }

    /**
     * Reads from chipAddr. Current is the LINEAR11 value times 1000. Exceptions are only logged
     * and still return 0.
     */
    public int readEM2130() {
        int dev_addr = chipAddr;
        try {
            int read_vout = i2cCont.readReg16(dev_addr, CMD_READ_VOUT);
            // A low byte of 0xFF is taken as a failed read, and the method returns -1 before
            // either field changes.
            if ((read_vout & 0x00FF) == 0XFF) {
                System.out.println(String.format("Read voltage error: 0x%x", read_vout));
                return -1;
            }

            // Reads register 0x8E and decodes it with conv_11L; the value stays local.
            int temp = i2cCont.readReg16(dev_addr, 0x8E);
            temp = swap16(temp);
            double temperature = conv_11L(temp);

            read_vout = swap16(read_vout);
            voltage = conv_16L(read_vout);
            int read_iout = i2cCont.readReg16(dev_addr, CMD_READ_IOUT);

            // A current word with either byte 0xFF is rejected; by then voltage is already
            // updated, while current keeps its earlier value.
            if (((read_iout & 0x00FF) == 0XFF) || ((read_iout & 0xFF00) == 0XFF00)) {
                System.out.println(String.format("Read current error: 0x%x ", read_iout));
                return -1;
            }
            read_iout = swap16(read_iout);
            // The conv_11L result times 1000, so 1.5 becomes 1500.
            current = conv_11L(read_iout) * 1000;
        } catch (Exception ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
        return 0;
    }

    public int readLtm467x() {
        int dev_addr = chipAddr;
        try {
            int read_vout = i2cCont.readReg16(dev_addr, CMD_READ_VOUT);
            if ((read_vout & 0x00FF) == 0XFF) {
                System.out.println(String.format("Read voltage error: 0x%x", read_vout));
                return -1;
            }
            read_vout = swap16(read_vout);
            // The VOUT value decoded by conv_16L is doubled.
            voltage = conv_16L(read_vout) * 2.0f;
            // Writes 0 to register 0x10 and waits 200 ms before reading current.
            i2cCont.writeReg8(dev_addr, 0x10, 0x00);
            Thread.sleep(200);
            int read_iout0 = i2cCont.readReg16(dev_addr, CMD_READ_IOUT); /* page 0 */
            i2cCont.writeReg8(dev_addr, 0x00, 0x01); /* select page 1 */
            int read_iout1 = i2cCont.readReg16(dev_addr, CMD_READ_IOUT); /* page 1 */
            // Page 0 is selected again before the error check, so a failed current read still
            // leaves the device on page 0.
            i2cCont.writeReg8(dev_addr, 0x00, 0x00); /* select page 0 */
            if (((read_iout0 & 0x00FF) == 0XFF) || ((read_iout0 & 0xFF00) == 0XFF00) || ((read_iout1 & 0x00FF) == 0XFF) || ((read_iout1 & 0xFF00) == 0XFF00)) {
                System.out.println(String.format("Read current error: 0x%x 0x%x", read_iout0, read_iout1));
                return -1;
            }
            read_iout0 = swap16(read_iout0);
            read_iout1 = swap16(read_iout1);
            // The currents of the two pages are summed, so 1.2 and 1.3 give 2500.
            current = (conv_11L(read_iout0) + conv_11L(read_iout1)) * 1000;
        } catch (InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        return 0;
    }

    public int readLtm467x(int channel) {
        int dev_addr = chipAddr;

        try {
            // Channel 1 reads page 1; any other value reads whatever page is selected, and the
            // page-1 paths below set it back to page 0 before returning.
            if (channel == 1) {
                i2cCont.writeReg8(dev_addr, 0x10, 0x00);
                Thread.sleep(200);
                i2cCont.writeReg8(dev_addr, 0x00, 0x01);
            }


            int read_vout = i2cCont.readReg16(dev_addr, CMD_READ_VOUT);
            if ((read_vout & 0x00FF) == 0XFF) {
                System.out.println(String.format("Read voltage error: 0x%x", read_vout));
                if (channel == 1) {
                    i2cCont.writeReg8(dev_addr, 0x00, 0x00);
                }
                return -1;
            }
            read_vout = swap16(read_vout);
            voltage = conv_16L(read_vout) * 2.0f;
            int read_iout = i2cCont.readReg16(dev_addr, CMD_READ_IOUT);
            // Restored before the current check so that a failed current read does not leave page
            // 1 selected.
            if (channel == 1) {
                i2cCont.writeReg8(dev_addr, 0x00, 0x00);
            }

            if (((read_iout & 0x00FF) == 0XFF) || ((read_iout & 0xFF00) == 0XFF00)) {
                System.out.println(String.format("Read current error: 0x%x", read_iout));
                return -1;
            }
            read_iout = swap16(read_iout);
            current = conv_11L(read_iout) * 1000;
        } catch (InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        return 0;
    }

    /*
     * set up the current gain value.
     */
    public void setLtc3884IinCalGain() {
        int dev_addr = LTC3884ADDR;
        try {
            // Reads register 0xE8 and decodes it with conv_11L after swap16.
            int data = i2cCont.readReg16(dev_addr, 0xE8);
            double dcr = conv_11L(swap16(data));
            AppMain.myLogger.info("DCR of IIN:" + dcr);
            // 0xF801 decodes through conv_11L to exactly 0.5 (mantissa 1, exponent -1), so the
            // write is skipped once the device already holds it; storeSettings follows each write.
            if (dcr != 0.5f) {
                AppMain.myLogger.info("set DCR to 0.5 mohm");
                i2cCont.writeReg16(dev_addr, 0xE8, 0XF801);
                this.storeSettings();
            }
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void storeSettings() {
        int dev_addr = LTC3884ADDR;
        // Sends the single command byte 0x15 with no data.
        i2cCont.i2cWrite8(dev_addr, 0x15);
    }

    /*
     *  get the LTC3884 data.
     */
    public int readLtc3884(boolean isInput) {
        int dev_addr = LTC3884ADDR;
        try {
            /* read vout read voltage */
            int readVout = i2cCont.readReg16(dev_addr, CMD_READ_VOUT);
            // A word with either byte 0xFF is treated as a failed read, and the method returns -1
            // with neither field changed.
            if (((readVout & 0x00FF) == 0XFF) || ((readVout & 0xFF00) == 0XFF00)) {
                System.out.println(String.format("Read voltage error: 0x%X", readVout));
                return -1;
            }
            readVout = swap16(readVout);
            // Doubled as in readLtm467x; when isInput is false, this is the voltage reported.
            voltage = conv_16L(readVout) * 2.0f;

            /* read vin. */
            int data = i2cCont.readReg16(dev_addr, CMD_READ_VIN);
            data = swap16(data);
            // VIN times 1000 via conv_11L: 12.0 gives 12000.
            double readVin = conv_11L(data) * 1000;

            // A 200 ms pause separates the VIN read from the IIN read.
            Thread.sleep(200);
            int readiin = i2cCont.readReg16(dev_addr, CMD_READ_IIN);
            // An IIN error returns -1 after voltage has already been set from VOUT, so current
            // keeps its earlier value.
            if (((readiin & 0x00FF) == 0XFF) || ((readiin & 0xFF00) == 0XFF00)) {
                System.out.println(String.format("Read current error: 0x%X", readiin));
                return -1;
            }
            readiin = swap16(readiin);
            // Input current; it is kept as is when isInput is true, giving input voltage with
            // input current.
            current = (conv_11L(readiin)) * 1000;

            // Otherwise output current is input power times 0.85 over VOUT: VIN 12000, IIN 1000
            // and VOUT 1000 give 12000 * 1000 * 0.85 / 1000 = 10200.
            if (isInput) {
                /* report the input voltage. */
                voltage = readVin;
                return 0;
            }

            /* estimate output current, 85 percent efficieny. */
            current = readVin * current * 0.85 / voltage;
        } catch (InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return 0;
    }

    public double getCurrent() {
        return this.current;
    }

    public double getVoltage() {
        return this.voltage;
    }

    public void setChipAddr(int addr) {
        chipAddr = addr;
    }

    /**
     * Exits the first controller, then the second; an exception from the first is logged and skips
     * the second.
     */
    public void close() {
        try {
            i2cCont.exit();
            PwrI2CCont.exit();
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }
}
