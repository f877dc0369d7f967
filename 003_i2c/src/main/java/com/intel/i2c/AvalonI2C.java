/*
 * Drives a memory-mapped I2C controller core by reading and writing its registers through the
 * inherited IORD and IOWR calls. init sets the clock counts and FIFO thresholds with the core
 * disabled, and enable checks for lost arbitration before setting the enable bit. A transfer then
 * runs start, which sends the address, followed by write or read for each byte, with STOP attached
 * to the last write. Each command waits on the TX-ready flag and samples NACK from the same
 * interrupt status register that start clears first. exit clears only the enable bit.
 */
package com.intel.i2c;

import com.intel.bts.AppMain;
import com.intel.bts.MasterService;
import com.intel.bts.SlaveService;

public class AvalonI2C extends I2CDrv {
    /**
     * Marks the master path with serviceType 0 and records the register base address.
     */
    public AvalonI2C(MasterService ms, int base) {
        masterService = ms;
        serviceType = 0;
        baseAddr = base;
    }

    /**
     * Marks the slave path with serviceType 1 and leaves baseAddr unassigned here.
     */
    public AvalonI2C(SlaveService ss) {
        slaveService = ss;
        serviceType=1;
    }

    @Override
    public void init(int clk, int speed) throws Exception {
        int value = 0;
        int lowCnt = 0;
        int highCnt = 0;

        //Disable Core before configuration
        IOWR_CTRL(0);
        // Any nonzero speed selects 400 kHz. value is half a bus period in input-clock cycles,
        // using integer division: for clk 50,000,000 at 400 kHz, 50,000,000/400000 = 125, and
        // 125/2 = 62.
        if (speed != 0) {
            value = clk/400000/2;
        } else {
            value = clk/100000/2;
        }

        // SCL_LOW and SCL_HIGH count the low and high phases in input-clock cycles, so one period
        // is lowCnt + highCnt = 2*value. The bus wants the low phase at least as long as the high
        // one (4.7 us and 4.0 us at 100 kHz, 1.3 us and 0.6 us at 400 kHz), so the phases are
        // even at 100 kHz and two thirds low at 400 kHz. For 125 at 100 kHz that gives low 125
        // and high 125.
        lowCnt = (speed != 0) ? 2*value*2/3 : value;
        // Continuing that example: lowCnt = 248/3 = 82, highCnt = 124 - 82 = 42, and the hold
        // written below is 82 - 41 = 41.
        highCnt = 2*value - lowCnt;
        IOWR_SCL_LOW(lowCnt);
        IOWR_SCL_HIGH(highCnt);
        // The hold time is lowCnt minus half of it, rounding up. For lowCnt 125 that is 125 - 62 =
        // 63.
        IOWR_SDA_HOLD(lowCnt -(lowCnt/2));

        // Both FIFO threshold fields are set to all ones, giving 0x30 + 0x0C = 0x3C, or 0x3E once
        // the speed bit is added. The enable bit stays clear, so enable must be called before any
        // transfer.
        value = 0;
        value = value + CTRL_RX_FIFO_THD_MSK;
        value = value + CTRL_TFR_CMD_FIFO_THD_MSK;

        if (speed != 0){
            value = value + CTRL_BUS_SPEED_MSK;
        }
        // Drain any stale data from the RX FIFO
        while(IORD_RXDATA_FIFOLVL() != 0)
        {
            // Each read pops one entry, and the loop stops when the level register reads zero.
            IORD_RX_DATA();
        }

        //Apply FIFO thresholds and bus speed (core stays disabled)
        IOWR_CTRL(value);

    }

    @Override
    public void exit() throws Exception {
        //Clear the core enable bit
        disable();
    }

    @Override
    public void enable() throws  Exception {
        // IORD_CTRL keeps only the four control fields. The enable bit is bit 0, so comparing the
        // masked value with 1 tests exactly that bit.
        int data = IORD_CTRL();
        if ( (data &CTRL_CORE_ENBL_MSK) == 1) {
            //Core is busy
            throw new Exception("I2C CORE BUSY");
        } else {
            // When arbitration was lost, this can block for about a second in checkStatus and
            // throw.
            checkArbitration();
            // The register is read again after the arbitration check so that the threshold and
            // speed bits are kept when the enable bit is ORed in.
            data = IORD_CTRL();
            IOWR_CTRL(data |CTRL_CORE_ENBL_MSK);//enabling the core enable
        }
    }

    @Override
    public void disable() throws  Exception {
        // The read-modify-write clears only the enable bit and keeps the speed and threshold
        // settings.
        int data = IORD_CTRL();
        data = data&(~CTRL_CORE_ENBL_MSK);
        IOWR_CTRL(data);
    }

    private void checkArbitration() throws Exception{
        int data = IORD_ISR();
        // On lost arbitration that bit alone is written back to clear it, then the core is polled
        // until idle.
        if( (data & ISR_ARBLOST_DET_MSK) != 0) {
            AppMain.myLogger.info(String.format("Arbitration Lost: 0x%x", data));
            data = data &ISR_ARBLOST_DET_MSK;
            IOWR_ISR(data);
            checkStatus();
        }
    }

    @Override
    public int start(int addr, boolean isRead, boolean isRestart) throws Exception {
        // Clears the sticky status flags so that the NACK test below reflects only this address
        // byte.
        clearIsr();
        int data = 0;
        checkTxReady();
        // The 7-bit address is shifted left and bit 0 carries R/W. For example, 0x50 read gives
        // 0xA1, and with isRestart bit 9 also gives 0x2A1.
        data = addr<<1;
        if (isRead) {
            data|=TFR_RW_MSK;
        }
        if (isRestart) {
            data |=(TFR_START_MSK);
        }

        IOWR_TFRCMD(data);
        // Waiting for TX ready again before sampling NACK lets the address byte finish on the bus.
        checkTxReady();
        if ((IORD_ISR() & ISR_NACK_DET_MSK) != 0) {
            //NACK received for the address
            return I2C_NOACK;
        }
        return I2C_ACK;
    }

    @Override
    public int read() throws Exception {
        int cnt = 0;
        final int MAX = 200;
        // Polls the RX FIFO level about every 1 ms for up to 200 tries, then throws if it is still
        // empty.
        while ((cnt<MAX)&&(IORD_RXDATA_FIFOLVL() == 0)) {
            Thread.sleep(1);
            cnt++;
        }
        if (cnt == MAX) {
            throw new Exception("I2C READ TIMEOUT");
        }
        return IORD_RX_DATA();
    }

    @Override
    public int write(int data, boolean stop) throws Exception {
        // Blocks until the core can take another command word, or throws after about 100 ms.
        checkTxReady();
        // Only the byte goes out; higher bits would land on the STOP and START flags.
        data &= 0xFF;
        if (stop) {
            // STOP is bit 8, just above the data byte. For example, 0x1234 with stop is masked to
            // 0x34 and sent as 0x134.
            IOWR_TFRCMD( data | TFR_STOP_MSK );
        } else {
            IOWR_TFRCMD(data);
        }
        // NACK from the addressed device is reported as a return value, not an exception.
        checkTxReady();
        if ((IORD_ISR() & ISR_NACK_DET_MSK) != 0) {
            //received NACK
            return I2C_NOACK;
        }
        return I2C_ACK;
    }
    @Override
    public void checkStatus() throws Exception {
        int tries = 0;
        // Polls the core status every 10 ms for up to 100 tries, then throws.
        while (tries < 100) {
            // STATUS is masked to bit 0, and zero means the core is idle.
            if (IORD_STATUS() == 0) {
                return;
            }
            Thread.sleep(10);
            tries++;
        }
        throw new Exception("I2C BUSY TIME OUT");
    }


    private void clearIsr() throws Exception {
        // Writes all five status bits back at once, the same write-back that checkArbitration uses
        // to clear the arbitration-lost flag.
        int data = ISR_TX_RDY_MSK |
                ISR_RX_RDY_MSK |
                ISR_NACK_DET_MSK |
                ISR_ARBLOST_DET_MSK |
                ISR_RX_OVER_MSK;
        IOWR_ISR(data);
    }

    private void checkTxReady() throws Exception {
        int timeoutMs = 100;
        while (timeoutMs>0) {
            if ((IORD_ISR()&ISR_TX_RDY_MSK) != 0) {
                return;
            } else {
                Thread.sleep(1);
                // Throwing on the last pass means the loop never falls through silently: after 100
                // unsuccessful polls the caller always gets an exception.
                if (timeoutMs == 1) {
                    throw new Exception("TX  READY TIME OUT");
                }
                timeoutMs--;
            }
        }
    }

    private void IOWR_TFRCMD(int data) throws Exception {
        IOWR(OFFSET_TFR_CMD, data);
    }

    private int IORD_RX_DATA() throws Exception {
        // Only the low byte of the RX data register is returned.
        int data = IORD(OFFSET_RX_DATA);
        data = data&0xff;
        return data;
    }

    private void  IOWR_CTRL(int data) throws Exception {
        // Only the four control fields reach the register, so every other bit is written as zero.
        data = data&((CTRL_RX_FIFO_THD_MSK |
                CTRL_TFR_CMD_FIFO_THD_MSK |
                CTRL_BUS_SPEED_MSK |
                CTRL_CORE_ENBL_MSK));
        IOWR(OFFSET_CTRL, data);
    }

    private int  IORD_CTRL() throws Exception {
        int data = IORD( OFFSET_CTRL );
        data = data&(CTRL_RX_FIFO_THD_MSK |
                CTRL_TFR_CMD_FIFO_THD_MSK |
                CTRL_BUS_SPEED_MSK |
                CTRL_CORE_ENBL_MSK);
        return data;
    }

    private void  IOWR_ISER(int data) throws Exception {
        data = data&(ISER_TX_READY_EN_MSK |
                ISER_RX_READY_EN_MSK |
                ISER_NACK_DET_EN_MSK |
                ISER_ARBLOST_DET_EN_MSK |
                ISER_RX_OVER_EN_MSK);
        IOWR( OFFSET_ISER, data );
    }

    private int  IORD_ISER() throws Exception {
        int data = IORD( OFFSET_ISER );
        data = data&(ISER_TX_READY_EN_MSK |
                ISER_RX_READY_EN_MSK |
                ISER_NACK_DET_EN_MSK |
                ISER_ARBLOST_DET_EN_MSK |
                ISER_RX_OVER_EN_MSK);
        return data;
    }

    private void  IOWR_ISR(int data) throws Exception {
        IOWR(OFFSET_ISR, data);
    }

    private int IORD_ISR() throws Exception {
        int data = IORD( OFFSET_ISR );
        // Masks the register to the five status flags that this class tests or clears.
        data = data&(ISR_TX_RDY_MSK |
                ISR_RX_RDY_MSK |
                ISR_NACK_DET_MSK |
                ISR_ARBLOST_DET_MSK |
                ISR_RX_OVER_MSK);
        return data;
    }

    private int  IORD_TFR_CMD_FIFOLVL() throws Exception {
        return IORD(OFFSET_TFR_CMD_FIFO_LVL);
    }


    private int IORD_RXDATA_FIFOLVL() throws Exception {
        return IORD(OFFSET_RX_DATA_FIFO_LVL);
    }

    private int IORD_SCL_LOW() throws Exception {
        int data = IORD( OFFSET_SCL_LOW);
        data = data &SCL_LOW_CNT_MSK;
        return data;
    }

    private void IOWR_SCL_LOW(int data) throws Exception {
        IOWR(OFFSET_SCL_LOW, data);
    }

    private int IORD_SCL_HIGH() throws Exception {
        int data = IORD( OFFSET_SCL_HIGH);
        data = data & SCL_HIGH_CNT_MSK;
        return data;
    }

    private void IOWR_SCL_HIGH(int data) throws Exception {
        IOWR(OFFSET_SCL_HIGH, data);
    }

    private int IORD_SDA_HOLD() throws Exception {
        int data = IORD(OFFSET_SDA_HOLD);
        data = data &SDA_HOLD_CNT_MSK;
        return data;
    }

    private void IOWR_SDA_HOLD(int data) throws Exception {
        IOWR(OFFSET_SDA_HOLD, data);
    }

    private int  IORD_STATUS()throws Exception {
        int data = IORD( OFFSET_STATUS );
        data = data & CORE_STATUS_MSK;
        return data;
    }

    /**
     * Register offsets from the core's base, from 0x00 to 0x0A.
     */
    final int OFFSET_TFR_CMD = 0x00;
    final int OFFSET_RX_DATA = 0x01;
    final int OFFSET_CTRL = 0x02;
    final int OFFSET_ISER = 0x03;
    final int OFFSET_ISR = 0x04;
    final int OFFSET_STATUS = 0x05;

    final int OFFSET_TFR_CMD_FIFO_LVL = 0x06;
    final int OFFSET_RX_DATA_FIFO_LVL = 0x07;

    final int OFFSET_SCL_LOW = 0x08;
    final int OFFSET_SCL_HIGH = 0x09;
    final int OFFSET_SDA_HOLD = 0x0A;

    /**
     * A command word holds the data or address-plus-R/W byte in bits 7..0, STOP in bit 8 and START
     * in bit 9.
     */
    final int TFR_START_MSK = (1<<9);
    final int TFR_STOP_MSK = (1<<8);
    final int TFR_RW_MSK = (1<<0);

    /**
     * The CTRL layout is enable in bit 0, bus speed in bit 1, the command FIFO threshold in bits
     * 3..2 and the RX FIFO threshold in bits 5..4.
     */
    final int CTRL_RX_FIFO_THD_MSK = (3<<4);
    final int CTRL_TFR_CMD_FIFO_THD_MSK = (3<<2);
    final int CTRL_BUS_SPEED_MSK = (1<<1);
    final int CTRL_CORE_ENBL_MSK = (1<<0);

    /**
     * The interrupt-enable bits sit in the same positions as the matching ISR status flags below.
     */
    final int ISER_TX_READY_EN_MSK = (1<<0);
    final int ISER_RX_READY_EN_MSK = (1<<1);
    final int ISER_NACK_DET_EN_MSK = (1<<2);
    final int ISER_ARBLOST_DET_EN_MSK = (1<<3);
    final int ISER_RX_OVER_EN_MSK = (1<<4);

    final int ISR_TX_RDY_MSK = (1<<0);
    final int ISR_RX_RDY_MSK = (1<<1);
    final int ISR_NACK_DET_MSK = (1<<2);
    final int ISR_ARBLOST_DET_MSK = (1<<3);
    final int ISR_RX_OVER_MSK = (1<<4);

    final int CORE_STATUS_MSK = (1<<0);

    final int TFR_CMD_FIFO_LVL_MSK = (3<<0);
    final int RX_DATA_FIFO_LVL_MSK = (3<<0);

    /**
     * The SCL and SDA-hold counts are masked to 8 bits when read back, while writes pass init's
     * values through unmasked.
     */
    final int SCL_LOW_CNT_MSK = 0xff;
    final int SCL_HIGH_CNT_MSK =0xff;
    final int SDA_HOLD_CNT_MSK =0xff;

    final int ALT_AVALON_I2C_DIFF_LCNT_HCNT = 60;
}
