/*
 * Reads scaled ADC samples over I2C through an Avalon register bridge. Construction enables the
 * sequencer, then getData reads one channel's sample-store word and scales it. Reads set the
 * register address with a 16- or 32-bit write before a 32-bit read, and the byte order is swapped
 * between the bus and Java ints.
 */
package com.intel.bts;

import com.intel.i2c.I2CCont;

public class Adc {
    // I2C slave address
    private final int i2cAddr = 0x64;

    // ADC memory map
    private final int ADC_SEQUENCER_CSR_BASE = 0x1000;
    private final int ADC_SAMPLE_STORE_CSR_BASE = 0x2000;

    // object
    private I2CCont i2CCont;

    public Adc(I2CCont ctrl) {
        // copy reference to local
        i2CCont = ctrl;

        enableAdc();
    }

    /**
     * Read-modify-write, so only bit 0 of the sequencer control word changes; failures are logged,
     * not thrown, so construction still completes.
     */
    public void enableAdc() {
        try {
            i2CCont.i2cWrite16(i2cAddr, ADC_SEQUENCER_CSR_BASE);
            int data = this.readRegI2cAvalon(i2cAddr, ADC_SEQUENCER_CSR_BASE, 2);

            // set enable bit 0
            data |= 0x01;
            this.writeRegI2cAvalon(i2cAddr, ADC_SEQUENCER_CSR_BASE, 2, data);
        }
        catch (Exception e) {
            AppMain.myLogger.severe(e.toString());
        }
    }

    // Read ADC channel and return the scaled value
    public int getData(int channel) {
        // Each channel has a 4-byte slot, so channel 3 reads 0x200C.
        int data = this.readRegI2cAvalon(i2cAddr, ADC_SAMPLE_STORE_CSR_BASE + channel * 0x4, 2);

        // scale raw value, channel 5 uses its own factor
        if(channel == 5) {
            // Integer math multiplies before dividing, so rounding happens only at the end: a raw
            // 2048 gives 11*2048*3300/4096 = 18150 here and 509*2048*330/4096 = 83985 in the other
            // branch.
            data = 11 * data * 3300 / 4096;
        }
        else {
            data = 509 * data * 330 / 4096;
        }

        return data;
    }

    /**
     * Swaps the byte order, e.g. 0x11223344 becomes 0x44332211; + acts as OR because the shifted
     * bytes never overlap.
     */
    private int revertEndianInt(int data) {
        int byte0 = (data)        & 0xff;
        int byte1 = (data >> 8 )  & 0xff;
        int byte2 = (data >> 16)  & 0xff;
        int byte3 = (data >> 24)  & 0xff;

        return (byte0 << 24) + (byte1 << 16) + (byte2 << 8) + (byte3 << 0);
    }

    private void writeRegI2cAvalon(int i2cAddr, int reg, int regWidth, int data) {
        // The frame is four data bytes, most significant first, followed by the register address,
        // least significant first; 0x1000 with width 2 sends 0x00 then 0x10.
        byte[] bytes = new byte[regWidth + 4];

        // Data
        bytes[0] = (byte)((data >> 24) & 0xff);
        bytes[1] = (byte)((data >> 16) & 0xff);
        bytes[2] = (byte)((data >> 8) & 0xff);
        bytes[3] = (byte)((data >> 0) & 0xff);

        // Register address
        bytes[4] = (byte)((reg >> 0) & 0xff);

        if (regWidth > 1)
            bytes[5] = (byte)((reg >> 8) & 0xff);

        if (regWidth > 2)
            bytes[6] = (byte)((reg >> 8) & 0xff);

        if (regWidth > 3)
            bytes[7] = (byte)((reg >> 8) & 0xff);

        // Burst write
        i2CCont.i2cSequenceWrite(i2cAddr, bytes);
    }


    private int readRegI2cAvalon(int i2cAddr, int reg, int regWidth) {
        switch(regWidth) {
            case 2:
                i2CCont.i2cWrite16(i2cAddr, reg);
                break;
            case 4:
                i2CCont.i2cWrite32(i2cAddr, reg);
                break;
            default:
                // Widths other than 2 or 4 return 0 without touching the bus.
                return 0;
        }

        int data = i2CCont.i2cRead32(i2cAddr);

        // Convert Endianness
        return this.revertEndianInt(data);
    }
}
