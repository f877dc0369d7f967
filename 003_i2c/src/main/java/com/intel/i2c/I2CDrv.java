/*
 * Serves as the base for the core drivers: subclasses implement init and exit and override the
 * transfer methods they use. The defaults return 0, which equals I2C_ACK, or do nothing. IORD and
 * IOWR turn a 32-bit register index into a byte offset (offset << 2). They send it through
 * masterService at baseAddr when serviceType is 0 and through slaveService otherwise.
 */
package com.intel.i2c;

import com.intel.bts.MasterService;
import com.intel.bts.SlaveService;

public abstract class I2CDrv {

    public abstract void init(int clk, int speed) throws Exception;

    public abstract void exit() throws Exception;

    // Default implementations; each core driver overrides the ones it supports.
    public int start(int addr, int read) throws Exception {
        return 0;
    }

    public int start(int addr, boolean isRead, boolean isRestart) throws Exception {
        return 0;
    }

    public int read(int last) throws Exception {
        return 0;
    }

    public int read() throws Exception {
        return 0;
    }

    public int write(int data, int last) throws Exception {
        return 0;
    }

    public int write(int data, boolean stop) throws Exception {
        return 0;
    }

    public void stop() throws Exception {
    }

    public void checkStatus() throws Exception {
    }

    public void enable() throws Exception {
    }

    public void disable() throws Exception {
    }

    /**
     * Offset 3 becomes baseAddr + 12 on the master path and plain 12 on the slave path.
     */
    protected int IORD(int offset) throws Exception {
        return (serviceType == 0) ?
            masterService.masterRead32(baseAddr + (offset << 2)) :
            slaveService.slaveRead32(offset << 2);
    }

    protected void IOWR(int offset, int data) throws Exception {
        if (serviceType == 0) {
            masterService.masterWrite32(baseAddr + (offset << 2), data);
        } else {
            slaveService.slaveWrite32(offset << 2, data);
        }
    }

    /**
     * I2C_OK and I2C_ACK are both 0, so a start or write that is not overridden reads as
     * acknowledged.
     */
    public final int I2C_OK = 0;
    public final int I2C_ACK = 0;
    public final int I2C_NOACK = 1;

    public MasterService masterService = null;
    public SlaveService slaveService = null;
    /**
     * Any nonzero value makes IORD and IOWR use slaveService.
     */
    public int serviceType = 0; // 0:MS, 1:SS 
    public int baseAddr;
}
