/*
 * Sets up an I2C controller on the first MAX device of the main board and checks no-ack handling,
 * SCL timing, register writes and EEPROM byte order. claim() connects, opens an exclusive master
 * service over the controller's registers and initialises the controller at 50 MHz and speed 0.
 * release() undoes this in reverse order. Tests share the controller, so any test that
 * re-initialises it restores that setup.
 */
package com.intel.i2c;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intel.bts.AppMain;
import com.intel.bts.ClientApp;
import com.intel.bts.Fx;
import com.intel.bts.JtagInfo;
import com.intel.bts.MasterService;
import com.intel.bts.SysConService;

/** I2CCont on the Avalon core at MAX phy_0 0x200, as Eeprom claims it, against the stand-in. */
class I2CContTest {

    static ClientApp clientApp;
    static MasterService ms;
    static I2CCont i2c;
    static byte[] i2cFound;

    @BeforeAll
    static void claim() throws Exception {
        // The returned bytes are kept so that release() can hand them back through giveBackI2c.
        i2cFound = Fx.boardFileI2c();
        clientApp = new ClientApp();
        clientApp.connect();
        new JtagInfo(clientApp).retrieveBoardsInfo();
        clientApp.setJtagCableName(clientApp.getBoardInfoArray().get(0).getJtagCableName());
        int maxIndex = clientApp.getMainBoardInfo().getMaxInfoArray().get(0).getDeviceIndex();
        ms = new MasterService(clientApp, SysConService.DeviceType.MAX, maxIndex, "phy_0", 0x200, 64,
                SysConService.AccessMode.EXCLUSIVE);
        // The controller base 0x200 is the same as the start of the master service's span, so
        // register offsets below are added to 0x200.
        i2c = new I2CCont(1, ms, 0x200);
        // Speed index 0 is the 100 kHz mode, according to the timing table in the SCL test.
        i2c.init(50000000, 0);
    }

    @AfterAll
    static void release() throws Exception {
        // The service is closed before the client is torn down, since closing it still goes
        // through the client.
        ms.closeService();
        clientApp.tearDown();
        clientApp.killJavaProcess();
        Fx.giveBackI2c(i2cFound);
    }

    @Test
    void absentDeviceIsNackedOnEachOfFiveTries() {
        List<String> log = new ArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { log.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The handler is removed in finally so it records only this read and never lingers into
        // other tests.
        AppMain.myLogger.addHandler(h);
        try {
            // 0x33 has no device on the bus, so the read gives up and returns -1 after its
            // retries.
            assertEquals(-1, i2c.readReg8(0x33, 0));
        } finally {
            AppMain.myLogger.removeHandler(h);
        }
        assertEquals(5, log.stream().filter(m -> m.contains("Start, NO ACK")).count());
        assertNull(i2c.i2cSequenceRead(0x33, 2));
    }

    @Test
    void sclLowAndHighPhasesMeetBusTimingAtBothSpeeds() throws Exception {
        // a 25 MHz input clock; the least low and high phase, in ns, at 100 kHz and at 400 kHz
        int clk = 25000000;
        // Each row is a speed and holds the least SCL low and high times in ns: {4700, 4000} at
        // 100 kHz and {1300, 600} at 400 kHz.
        int[][] least = { { 4700, 4000 }, { 1300, 600 } };
        try {
            for (int speed = 0; speed < 2; speed++) {
                i2c.init(clk, speed);
                // Register words 0x08 and 0x09 sit at byte offsets 0x20 and 0x24. At 25 MHz one
                // count is 40 ns, so a 4700 ns low phase needs at least 118 counts (117 gives only
                // 4680 ns).
                long low = ms.masterRead32(0x200 + 0x08 * 4), high = ms.masterRead32(0x200 + 0x09 * 4);
                assertTrue(low * 1000000000L / clk >= least[speed][0] && high * 1000000000L / clk >= least[speed][1],
                        "speed " + speed + ": SCL_LOW " + low + ", SCL_HIGH " + high);
            }
        } finally {
            // Restores the setup from claim() so that later tests run at 50 MHz and 100 kHz.
            i2c.init(50000000, 0);
        }
    }

    @Test
    void registerByteAndPageOneRegisterNumber() {
        // A negative value would mean the device at 0x70 did not answer.
        int old = i2c.readReg8(0x70, 0x22);
        assertTrue(old >= 0);
        // Si5338 numbers its page-1 registers 256..350; only the low byte goes on the bus.
        i2c.writeReg8(0x70, 0x100 | 0x22, old ^ 0xFF);
        assertEquals(old ^ 0xFF, i2c.readReg8(0x70, 0x22));
    }

    @Test
    void eepromBytesGoOutAndComeBackInOrder() {
        // The array is sent last element first: 08 00 A0 B1 C2 D3.
        i2c.i2cSequenceWrite(0x51, new byte[] { (byte) 0xD3, (byte) 0xC2, (byte) 0xB1, (byte) 0xA0, 0x00, 0x08 });
        // This writes 0x5E to address 0x0804, just after the four data bytes.
        i2c.i2cWrite24(0x51, 0x0804 << 8 | 0x5E);
        i2c.i2cWrite16(0x51, 0x0800);
        // i2cRead32 puts the first byte read in the top byte, so bytes 0x0800..0x0803 must hold A0
        // B1 C2 D3.
        assertEquals(0xA0B1C2D3, i2c.i2cRead32(0x51));
        i2c.i2cWrite16(0x51, 0x0802);
        // Reading from 0x0802 spans the block, the byte written at 0x0804, and 0xFF at 0x0805,
        // which was never written.
        assertArrayEquals(new int[] { 0xC2, 0xD3, 0x5E, 0xFF }, i2c.i2cSequenceRead(0x51, 4));
    }
}
