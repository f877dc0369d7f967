/*
 * Drives an I2C controller core through five register offsets reached by the inherited IORD and
 * IOWR accessors, with offsets wrapped in private methods and bit masks held in final fields. init
 * must run first: it disables the core, clears any pending interrupt, loads the 16-bit prescaler
 * and re-enables it. A transfer is start with address and direction, then one read or write per
 * byte, passing last as 1 on the final byte to add a stop. Each command polls the
 * transfer-in-progress flag, sleeping 1 ms between polls, and start and write return the slave's
 * acknowledge.
 */
package com.intel.i2c;

import com.intel.bts.MasterService;
import com.intel.bts.SlaveService;

public class OpenCoreI2C extends I2CDrv {
	/**
	 * serviceType is 0 for this constructor and 1 for the slave one, which leaves baseAddr unset.
	 */
	public OpenCoreI2C(MasterService ms, int base) {
		masterService = ms;
		serviceType = 0;
		baseAddr = base;
	}

	public OpenCoreI2C(SlaveService ss) {
		slaveService = ss;
		serviceType = 1;
	}

	@Override
	public void init(int clk, int speed) throws Exception {
		// Integer division truncates; for example clk 50000000 and speed 100000 give 50000000 /
		// 500000 - 1 = 99, so low byte 99 and high byte 0. A speed of 0 throws
		// ArithmeticException.
		int prescale = clk / (5 * speed) - 1;
		// Disable I2C core.
		IOWR_OPENCORES_I2C_CTR(0);
		/* Acknowledge any pending interrupt. */
		IOWR_OPENCORES_I2C_CR(OPENCORES_I2C_CR_IACK_MSK);
		// Prescaler low
		IOWR_OPENCORES_I2C_PRERLO(0xFF & prescale);
		// Prescaler high
		IOWR_OPENCORES_I2C_PRERHI(0xFF & (prescale >> 8));
		// Enable core
		IOWR_OPENCORES_I2C_CTR(OPENCORES_I2C_CTR_EN_MSK);
	}

	@Override
	public void exit() throws Exception {

	}

	@Override
	public int start(int addr, int read) throws Exception {
		int res;
		
		// The 7-bit address moves up one bit with the direction in bit 0, so addr 0x50 with read 1
		// sends 0xA1.
		IOWR_OPENCORES_I2C_TXR((addr << 1) + (read & 1));
		IOWR_OPENCORES_I2C_CR(OPENCORES_I2C_CR_STA_MSK
				| OPENCORES_I2C_CR_WR_MSK);
		// This loop has no timeout and blocks until the core clears TIP.
		while ((IORD_OPENCORES_I2C_SR() & OPENCORES_I2C_SR_TIP_MSK) != 0) {
			Thread.sleep(1);
		}
		
		// Get ack
		res = IORD_OPENCORES_I2C_SR();
		// RXNACK set means the slave did not acknowledge its address.
		res &= OPENCORES_I2C_SR_RXNACK_MSK;
		if (res != 0) {
			return I2C_NOACK;
		}

		return I2C_ACK;
	}

	@Override
	public int read(int last) throws Exception {
		// On the last byte the master answers with NACK so the slave stops sending, and STO ends
		// the transfer.
		if (last == 1) {
			IOWR_OPENCORES_I2C_CR(OPENCORES_I2C_CR_RD_MSK
					| OPENCORES_I2C_CR_NACK_MSK
					| OPENCORES_I2C_CR_STO_MSK);
		} else {
			IOWR_OPENCORES_I2C_CR(OPENCORES_I2C_CR_RD_MSK);
		}
		
		while ((IORD_OPENCORES_I2C_SR() & OPENCORES_I2C_SR_TIP_MSK) != 0) {
			Thread.sleep(1);
		}
		
		return IORD_OPENCORES_I2C_RXR();
	}

	@Override
	public int write(int data, int last) throws Exception {
		IOWR_OPENCORES_I2C_TXR(data);
		// With last as 1 the stop follows this byte, so no later stop call is needed.
		if (last == 1) {
			IOWR_OPENCORES_I2C_CR(OPENCORES_I2C_CR_WR_MSK
					| OPENCORES_I2C_CR_STO_MSK);
		} else {
			IOWR_OPENCORES_I2C_CR(OPENCORES_I2C_CR_WR_MSK);
		}
		// Wait for TIP bit to go low.
		while ((IORD_OPENCORES_I2C_SR() & OPENCORES_I2C_SR_TIP_MSK) != 0) {
			Thread.sleep(1);
		}
		
		// Check for NACK from the slave
		if ((IORD_OPENCORES_I2C_SR() & OPENCORES_I2C_SR_RXNACK_MSK) != 0) {
			return I2C_NOACK;
		}
		
		return I2C_ACK;
	}

	@Override
	public void stop() throws Exception {
		// The stop command is issued without waiting for TIP to clear.
		IOWR_OPENCORES_I2C_CR(OPENCORES_I2C_CR_STO_MSK);
	}

	/**
	 * Offsets 0 and 1 hold the prescaler halves, 2 the control register; 3 is transmit on write
	 * and receive on read, 4 is command on write and status on read.
	 */
	private int IORD_OPENCORES_I2C_PRERLO() throws Exception {
		return IORD(0);
	}

	private void IOWR_OPENCORES_I2C_PRERLO(int data) throws Exception {
		IOWR(0, data);
	}

	private int IORD_OPENCORES_I2C_PRERHI() throws Exception {
		return IORD(1);
	}

	private void IOWR_OPENCORES_I2C_PRERHI(int data) throws Exception {
		IOWR(1, data);
	}

	private int IORD_OPENCORES_I2C_CTR() throws Exception {
		return IORD(2);
	}

	private void IOWR_OPENCORES_I2C_CTR(int data) throws Exception {
		IOWR(2, data);
	}

	private void IOWR_OPENCORES_I2C_TXR(int data) throws Exception {
		IOWR(3, data);
	}

	private int IORD_OPENCORES_I2C_RXR() throws Exception {
		return IORD(3);
	}

	private void IOWR_OPENCORES_I2C_CR(int data) throws Exception {
		IOWR(4, data);
	}

	private int IORD_OPENCORES_I2C_SR() throws Exception {
		return IORD(4);
	}

	/**
	 * Each mask equals 1 shifted by its OFST value; TXR_WR_MSK is 0 because a write leaves bit 0
	 * clear.
	 */
	final int OPENCORES_I2C_CTR_EN_MSK = 128;
	final int OPENCORES_I2C_CTR_EN_OFST = 7;
	final int OPENCORES_I2C_CTR_IEN_MSK = 64;
	final int OPENCORES_I2C_CTR_IEN_OFST = 6;
	final int OPENCORES_I2C_TXR_RD_MSK = 1;
	final int OPENCORES_I2C_TXR_RD_OFST = 0;
	final int OPENCORES_I2C_TXR_WR_MSK = 0;
	final int OPENCORES_I2C_TXR_WR_OFST = 0;
	final int OPENCORES_I2C_CR_STA_MSK = 128;
	final int OPENCORES_I2C_CR_STA_OFST = 7;
	final int OPENCORES_I2C_CR_STO_MSK = 64;
	final int OPENCORES_I2C_CR_STO_OFST = 6;
	final int OPENCORES_I2C_CR_RD_MSK = 32;
	final int OPENCORES_I2C_CR_RD_OFST = 5;
	final int OPENCORES_I2C_CR_WR_MSK = 16;
	final int OPENCORES_I2C_CR_WR_OFST = 4;
	final int OPENCORES_I2C_CR_NACK_MSK = 8;
	final int OPENCORES_I2C_CR_NACK_OFST = 3;
	final int OPENCORES_I2C_CR_IACK_MSK = 1;
	final int OPENCORES_I2C_CR_IACK_OFST = 0;
	final int OPENCORES_I2C_SR_RXNACK_MSK = 128;
	final int OPENCORES_I2C_SR_RXNACK_OFST = 7;
	final int OPENCORES_I2C_SR_BUSY_MSK = 64;
	final int OPENCORES_I2C_SR_BUSY_OFST = 6;
	final int OPENCORES_I2C_SR_AL_MSK = 32;
	final int OPENCORES_I2C_SR_AL_OFST = 5;
	final int OPENCORES_I2C_SR_TIP_MSK = 2;
	final int OPENCORES_I2C_SR_TIP_OFST = 1;
	final int OPENCORES_I2C_SR_IF_MSK = 1;
	final int OPENCORES_I2C_SR_IF_OFST = 0;
}
