package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.i2c.I2CCont;

import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The power monitor as BtsApp starts it (-mode pwr, or the main window's Power button), against the
 * stand-in board: stubs/board.json gives the LTC3884, EM2130, LTC2497 and MAX1619 readings.
 */
class PowerMonitorTest {

    private BtsView btsView;
    private byte[] i2cFound;

    @BeforeEach
    void railsFromTheBoardFile() throws Exception {
        i2cFound = Fx.boardFileI2c();
    }

    @AfterEach
    void closeTool() throws Exception {
        if (btsView != null && btsView.powerView != null && btsView.powerView.stagePower.isShowing()) {
            fire(btsView.powerView.pwrController.buttonClose);
        } else if (btsView != null && btsView.clientApp != null && btsView.clientApp.isConnected()) {
            if (btsView.heartBeat != null) {
                btsView.heartBeat.close();
            }
            btsView.clientApp.tearDown();
        }
        Fx.giveBackI2c(i2cFound);
    }

    @Test
    void standAloneOpensWithItsOwnLockAndClosesCleanly() throws Exception {
        openStandAlone();
        PowerController c = btsView.powerView.pwrController;
        assertEquals("Max Version:  105", c.labelMaxVer.getText());

        // A second power monitor (or clock tool) on the same board is refused by the I2C lock.
        BtsApp.parseArgs(new String[] {"-mode", "pwr"});
        BtsView second = Fx.call(() -> {
            BtsView v = new BtsView(new BtsApp());
            v.initialize();
            return v;
        });
        try {
            assertTrue(Fx.answerDialog(ButtonType.OK).contains("Failed to register GUI application!"));
            Fx.poll(() -> second.powerView != null);
            assertNull(second.powerView.pwrController);
            // The refused one lets its connection go and starts nothing.
            assertFalse(second.clientApp.isConnected());
        } finally {
            if (second.clientApp.isConnected()) {
                second.heartBeat.close();
                second.clientApp.tearDown();
            }
        }

        fire(c.buttonClose);
        assertFalse(btsView.powerView.stagePower.isShowing());
        assertFalse(btsView.clientApp.isConnected());
        Fx.poll(() -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
    }

    @Test
    void eachKindOfRailShowsItsReadingsAndTheTemperatures() throws Exception {
        openStandAlone();
        PowerController c = btsView.powerView.pwrController;

        // LTC3884 input: READ_VIN 12 V, READ_IIN 1.75 A.
        showRail(c, 0, 1750);
        assertReadings(c, 12000, 1750, 21000);
        // LTC3884 output: READ_VOUT (2^-12) and the current estimated as Vin * Iin * 0.85 / Vout.
        showRail(c, 1, 19835);
        assertReadings(c, 3686 / 4.096, 12000 * 1750 * 0.85 / (3686 / 4.096), 17850);
        // EM2130 at 0x4A: 1.0 V, 5.5 A.
        showRail(c, 3, 5500);
        assertReadings(c, 1000, 5500, 5500);
        // LTC2497 channel 3 across a 10 mOhm shunt: current only, power keeps its last value.
        showRail(c, 10, 1249);
        assertReadings(c, 0, 1249.92, 5500);
        // Channel 5 across 0.25 mOhm: 12 A needs a larger scale.
        showRail(c, 12, 12002);
        Fx.poll(() -> Fx.call(() -> "16000 mA".equals(c.comboBoxScale.getValue())));

        assertEquals("CORE:  41 \u00B0C / 105 F", c.labelFpgaCoreTemp.getText());
        assertEquals("XCVR:  48 \u00B0C / 118 F", c.labelFpgaXcvrTemp.getText());
        assertEquals("Board:  32 \u00B0C / 89 F", c.labelBoardTemp.getText());
    }

    @Test
    void scaleSpeedAndReset() throws Exception {
        openStandAlone();
        PowerController c = btsView.powerView.pwrController;
        ComboBox<?> speed = node("#comboBoxSpeed");
        showRail(c, 0, 1750);

        // A scale below the reading is raised to the smallest one that holds it; a larger one stays.
        select(c.comboBoxScale, 0);
        Fx.poll(() -> Fx.call(() -> "2000 mA".equals(c.comboBoxScale.getValue())));
        assertEquals(5, c.scalar_val);
        select(c.comboBoxScale, 13);
        Thread.sleep(1500);
        assertEquals("16000 mA", Fx.call(() -> c.comboBoxScale.getValue()));
        assertEquals(40, c.scalar_val);

        // The input current rises to 2 A: max follows, min stays; Reset starts both again.
        synchronized (c) {
            i2c().writeReg16(0x47, 0x89, 0xC200);
        }
        Fx.poll(() -> Fx.call(() -> "2000".equals(c.labelPowerMax.getText())));
        assertEquals("1750", c.labelPowerMin.getText());
        fire(node("#buttonReset"));
        Fx.poll(() -> Fx.call(() -> "2000".equals(c.labelPowerMin.getText())));
        assertEquals("10000 mA", Fx.call(() -> c.comboBoxScale.getValue()));
        // Reset pressed while an update is in progress waits for it to finish.
        ButtonBase reset = node("#buttonReset");
        synchronized (c) {
            Platform.runLater(reset::fire);
            Thread.sleep(500);
            assertTrue(samples(c) > 0);
        }

        // Speed: samples after a reset at 2000 ms, then at 100 ms.
        select(speed, 2);
        fire(node("#buttonReset"));
        Thread.sleep(3000);
        long slow = samples(c);
        assertTrue(slow >= 1 && slow <= 2, "samples at 2000 ms: " + slow);
        select(speed, 0);
        fire(node("#buttonReset"));
        Thread.sleep(3000);
        long fast = samples(c);
        assertTrue(fast >= 6, "samples at 100 ms: " + fast);
    }

    @Test
    void fromTheMainWindowTheButtonsComeBackOnClose() throws Exception {
        BtsApp.appType = BtsApp.AppType.BTS;
        BtsView main = Fx.call(() -> {
            BtsView v = new BtsView(new BtsApp());
            v.initialize();
            return v;
        });
        try {
            Fx.poll(() -> main.sysMasterService != null);
            BtsViewController bv = main.bvController;
            fire(bv.buttonPower);
            assertTrue(bv.buttonPower.isDisabled() && bv.buttonClock.isDisabled());
            Fx.poll(() -> main.powerView.pwrController != null
                && "Connected to the target".equals(main.powerView.pwrController.textAreaMessage.getText()));
            PowerController c = main.powerView.pwrController;
            assertEquals("Max Version:  105", c.labelMaxVer.getText());
            showRail(c, 2, 3250);

            fire(c.buttonClose);
            assertFalse(main.powerView.stagePower.isShowing());
            assertFalse(bv.buttonPower.isDisabled() || bv.buttonClock.isDisabled());
            // The main window's own service is left open.
            assertEquals(0x105, main.sysMasterService.masterRead32(0x20));

            // Another holder has the second I2C core: the monitor gets no driver, and Close still
            // gives back the buttons and the first core.
            MasterService held = new MasterService(main.clientApp, SysConService.DeviceType.MAX, main.maxIndex,
                "phy_0", PowerView.PWRMAX_AVALON_I2C_ADDR, 64, SysConService.AccessMode.EXCLUSIVE);
            try {
                fire(bv.buttonPower);
                PowerController failed = Fx.call(() -> main.powerView.pwrController);
                assertNull(failed.powerDriver);
                fire(failed.buttonClose);
                assertFalse(bv.buttonPower.isDisabled() || bv.buttonClock.isDisabled());
                new MasterService(main.clientApp, SysConService.DeviceType.MAX, main.maxIndex, "phy_0",
                    PowerView.AVALON_I2C_ADDR, 64, SysConService.AccessMode.EXCLUSIVE).closeService();
            } finally {
                held.closeService();
            }
        } finally {
            Fx.call(() -> {
                main.closeConnections();
                main.sceneMain.getWindow().hide();
                return null;
            });
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    void pmbusLinearFormats() {
        PowerDriver d = new PowerDriver(null);
        // LINEAR16 with the 2^-13 exponent, in mV.
        assertEquals(1000, d.conv_16L(0x2000), 1e-9);
        assertEquals(449.951171875, d.conv_16L(0x0E66), 1e-9);
        // LINEAR11: five-bit exponent, eleven-bit mantissa, both two's complement.
        assertEquals(0.5, d.conv_11L(0xF801), 1e-12);
        assertEquals(12.0, d.conv_11L(0xE0C0), 1e-12);
        assertEquals(1.75, d.conv_11L(0xC1C0), 1e-12);
        assertEquals(6.0, d.conv_11L(0x0803), 1e-12);
        assertEquals(-0.0625, d.conv_11L(0xE7FF), 1e-12);
        // Words arrive low byte first.
        assertEquals(0x1234, d.swap16(0x3412));
    }

    @Test
    void ltc2497CodeToVolts() {
        PowerDriver d = new PowerDriver(null);
        assertEquals(0.0375, d.code2voltage(0x900000), 1e-12);
        assertEquals(0, d.code2voltage(0x800000), 1e-12);
        // Below zero the sign is dropped: one step under 0 V reads as one step above.
        assertEquals(0.3 / 131072, d.code2voltage(0x7FFFC0), 1e-15);
        // The six sub-LSB bits are ignored.
        assertEquals(d.code2voltage(0x81EB80), d.code2voltage(0x81EBBF), 1e-15);
    }

    @Test
    void temperatures() throws Exception {
        openStandAlone();
        PowerController c = btsView.powerView.pwrController;
        // Board: the two MAX1619 local readings averaged and truncated; remote readings below zero.
        synchronized (c) {
            i2c().writeReg8(0x4C, 0, 41);
            i2c().writeReg8(0x4E, 0, 44);
            i2c().writeReg8(0x4C, 1, -5 & 0xFF);
            i2c().writeReg8(0x4E, 1, 0);
        }
        Fx.poll(() -> Fx.call(() -> c.labelBoardTemp.getText().equals("Board:  42 \u00B0C / 107 F")));
        assertEquals("CORE:  -5 \u00B0C / 23 F", c.labelFpgaCoreTemp.getText());
        assertEquals("XCVR:  0 \u00B0C / 32 F", c.labelFpgaXcvrTemp.getText());
    }

    // ------------------------------------------------------------------ helpers

    private void openStandAlone() throws Exception {
        BtsApp.parseArgs(new String[] {"-mode", "pwr"});
        BtsView bv = Fx.call(() -> {
            BtsView v = new BtsView(new BtsApp());
            v.initialize();
            return v;
        });
        btsView = bv;
        Fx.poll(() -> bv.powerView != null && bv.powerView.pwrController != null
            && "Connected to the target".equals(bv.powerView.pwrController.textAreaMessage.getText()));
    }

    /** Picks a rail and waits until its readings fill the average, max and min. */
    private static void showRail(PowerController c, int rail, int mA) throws Exception {
        select(c.comboBoxRail, rail);
        String v = Integer.toString(mA);
        Fx.poll(() -> Fx.call(() -> v.equals(c.labelPowerRMS.getText()) && v.equals(c.labelPowerMax.getText())
            && v.equals(c.labelPowerMin.getText())));
    }

    private static void assertReadings(PowerController c, double mV, double mA, double mW) {
        synchronized (c) {
            assertEquals(mV, c.voltage, 0.01, "voltage");
            assertEquals(mA, c.current, 0.01, "current");
            assertEquals(mW, c.power, 0.01, "power");
        }
    }

    /** Samples plotted since the last reset. */
    private static long samples(PowerController c) {
        synchronized (c) {
            return Arrays.stream(c.data).filter(x -> x != 0).count();
        }
    }

    private static void select(ComboBox<?> box, int index) throws Exception {
        Fx.call(() -> { box.getSelectionModel().select(index); return null; });
    }

    private static void fire(ButtonBase b) throws Exception {
        Fx.call(() -> { b.fire(); return null; });
    }

    @SuppressWarnings("unchecked")
    private <T> T node(String id) throws Exception {
        return Fx.call(() -> (T) btsView.powerView.stagePower.getScene().lookup(id));
    }

    private I2CCont i2c() {
        return new I2CCont(1, btsView.powerView.i2cMasterService, PowerView.AVALON_I2C_ADDR);
    }
}
