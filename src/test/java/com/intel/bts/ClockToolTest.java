/*
 * Opens the clock tool either stand-alone, the way -mode clk starts it, or from the main window's
 * clock button. It checks both clock chips' read, set, default, import and output-enable paths,
 * and their frequency-plan rules. Where the UI alone would not show a change, chip registers are
 * read and written directly over I2C. Each test keeps the bytes from Fx.boardFileI2c and passes
 * them to Fx.giveBackI2c afterwards, and a tool still showing is closed, so tests do not affect
 * one another. Buttons backed by a Task are awaited by watching the stage cursor return to
 * DEFAULT.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.i2c.I2CCont;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The clock tool started as BtsApp starts it for -mode clk, against the stand-in board. */
class ClockToolTest {

    /**
     * JUnit builds a new instance for each test, so this starts null and is set only by tests that
     * open a view; closeTool uses it to find the stage to close.
     */
    private BtsView btsView;
    /**
     * Read before each test and handed back after it, whatever the test did to the board's I2C
     * state.
     */
    private byte[] i2cFound;

    @BeforeEach
    void clockChipsFromTheBoardFile() throws Exception {
        i2cFound = Fx.boardFileI2c();
    }

    @AfterEach
    void closeTool() throws Exception {
        // Only a tool still showing is closed, so a test that already pressed Close does not close
        // it again.
        if (btsView != null && btsView.clockView.stageClock.isShowing()) {
            fire(btsView.clockView.clkController.buttonClose);
        }
        Fx.giveBackI2c(i2cFound);
    }

    @AfterAll
    static void endServers() {
        Fx.endServers();
    }

    @Test
    void standAloneOpensWithItsOwnLockAndClosesCleanly() throws Exception {
        // Server pids from before the tool opens, so the end of the test can check that closing
        // left no new ones.
        Set<Long> before = servers();
        btsView = openStandAlone();
        ClockController c = btsView.clockView.clkController;
        assertEquals("Connected to the target", c.textAreaMessage.getText());
        assertEquals("2500.0000 MHz", c.labelFvco0.getText());
        assertEquals("13500.00000 MHz", c.labelFvco1.getText());

        // A second clock tool on the same board is refused by the instance lock.
        BtsApp.parseArgs(new String[] {"-mode", "clk"});
        // Built the same way as in openStandAlone, after parseArgs has set clock mode again.
        BtsView second = Fx.call(() -> {
            BtsView v = new BtsView(new BtsApp());
            v.initialize();
            return v;
        });
        // The lock refusal shows a dialog; the refused view still gets a clockView, but with no
        // controller.
        assertTrue(Fx.closeDialog().contains("Failed to register GUI application!"));
        Fx.waitUntil(() -> second.clockView != null);
        assertNull(second.clockView.clkController);
        // An empty call lets the FX work already queued run before the clean-up below; the same
        // round trip is used after dialogs and Tasks throughout.
        Fx.call(() -> null);
        // The refused view's heartbeat and client are closed here because its tool never started.
        second.heartBeat.close();
        second.clientApp.tearDown();

        fire(c.buttonClose);
        assertFalse(btsView.clockView.stageClock.isShowing());
        assertFalse(btsView.clientApp.isConnected());
        // Polls until every server seen now was already there before, meaning closing ended the
        // server this tool started.
        Fx.waitUntil(() -> before.containsAll(servers()));
    }

    @Test
    void withTheI2cSwitchOffTheToolStillClosesAndGivesTheButtonsBack() throws Exception {
        try (BoardWindow w = BoardWindow.open("bts_config.sof", false)) {
            BtsViewController bvc = w.view.bvController;
            // SW4.1 off: the MAX flag register reads 1
            w.fx(() -> {
                // A one-off master service covering 4 bytes at offset 60, claimed read-write and
                // closed right after the write.
                MasterService flag = new MasterService(w.view.clientApp, SysConService.DeviceType.MAX,
                    w.view.maxIndex, "phy_0", 60, 4, SysConService.AccessMode.READWRITE);
                flag.masterWrite32(60, 1);
                flag.closeService();
                return null;
            });
            fire(bvc.buttonClock);
            // With the flag set, the clock button reports SW4.1 in a dialog instead of connecting.
            assertTrue(Fx.closeDialog().contains("SW4.1"));
            btsView = w.view;

            fire(w.view.clockView.clkController.buttonClose);
            assertFalse(w.view.clockView.stageClock.isShowing());
            // Closing must enable both buttons again, even though the tool never connected.
            assertFalse(bvc.buttonClock.isDisabled());
            assertFalse(bvc.buttonPower.isDisabled());
        }
    }

    @Test
    void fromTheMainWindowTheClockAndPowerButtonsWaitForItToClose() throws Exception {
        try (BoardWindow w = BoardWindow.open("bts_config.sof", false)) {
            BtsViewController bvc = w.view.bvController;
            fire(bvc.buttonClock);
            // Waits for the controller and its connected message, because the tool opens
            // asynchronously from the button.
            Fx.waitUntil(() -> w.view.clockView.clkController != null
                && "Connected to the target".equals(w.view.clockView.clkController.textAreaMessage.getText()));
            btsView = w.view;
            assertTrue(bvc.buttonClock.isDisabled());
            assertTrue(bvc.buttonPower.isDisabled());
            // Opened from the main window, the tool is not alone: after Close the shared client
            // stays connected, while the stand-alone tool's client disconnects.
            assertFalse(w.view.clockView.aloneMode);

            runTask(w.view.clockView.clkController.buttonRead1);
            assertEquals("13500.00000 MHz", w.view.clockView.clkController.labelFvco1.getText());

            fire(w.view.clockView.clkController.buttonClose);
            assertFalse(w.view.clockView.stageClock.isShowing());
            assertFalse(bvc.buttonClock.isDisabled());
            assertFalse(bvc.buttonPower.isDisabled());
            assertTrue(w.view.clientApp.isConnected());
        }
    }

    @Test
    void si5338ReadSetDefaultImportDisableSscAndSilicon() throws Exception {
        btsView = openStandAlone();
        ClockController c = btsView.clockView.clkController;
        TextField clk1 = node("#textFieldCLK1");

        runTask(c.buttonRead0);
        // The first field is the VCO label; CLK0 to CLK3 follow.
        assertEquals(fields("2500.0000 MHz", "100.0000", "125.0000", "156.2500", "250.0000"), si5338Fields());

        Fx.call(() -> {
            c.textFieldCLK0.setText("100");
            clk1.setText("125");
            c.textFieldCLK2.setText("156.25");
            c.textFieldCLK3.setText("200");
            return null;
        });
        // Setting 100, 125, 156.25 and 200 moves the VCO label from 2500 to 2600 MHz, and every
        // output reads back as entered.
        runTask(c.buttonSet0);
        assertEquals(fields("2600.0000 MHz", "100.0000", "125.0000", "156.2500", "200.0000"), si5338Fields());
        assertEquals("200.0000", c.labelClk3.getText());

        // Register 246 is cleared first, so that reading 0x01 afterwards shows the default button
        // wrote it; the frequency fields stay at the plan set above.
        writeReg(0x70, 246, 0);
        runTask(c.buttonDefault0);
        assertEquals(0x01, readReg(0x70, 246));
        assertEquals(fields("2600.0000 MHz", "100.0000", "125.0000", "156.2500", "200.0000"), si5338Fields());

        // A short map: CLK0 divider 12.5 and register 230 disabling CLK1.
        importFile(c.buttonImport0, "# Si5338 map\n53,40h\n54,04h\n230,02h\n");
        // From the comment's divider, the 2600 MHz VCO divided by 12.5 gives the 208 in the CLK0
        // field.
        assertTrue(Fx.closeDialog().contains("imported successfully"));
        Fx.call(() -> null);
        assertEquals("208.0000", c.textFieldCLK0.getText());
        assertTrue(c.checkBoxDiableCLK1.isSelected());
        assertTrue(clk1.isDisabled());

        // Disabling clock 3 asks in a dialog first. Afterwards register 230 holds 0x0A, which is
        // the imported 0x02 with 0x08 added.
        Platform.runLater(c.checkBoxDiableCLK3::fire);
        assertTrue(Fx.closeDialog().contains("disable clock3"));
        Fx.call(() -> null);
        assertEquals(0x0A, readReg(0x70, 230));
        assertTrue(c.textFieldCLK3.isDisabled());

        CheckBox ssc0 = node("#checkBoxSSCCLK0");
        Fx.call(() -> { ssc0.fire(); return null; });
        assertEquals(0x1C, readReg(0x70, 52));
        // Register 255 is set to 1 for the read at (287 + 5) & 0xFF = 292 & 0xFF = 36, then set
        // back to 0 so later accesses run with it as before.
        writeReg(0x70, 255, 1);
        assertEquals(0x90, readReg(0x70, (287 + 5) & 0xFF));
        writeReg(0x70, 255, 0);

        ComboBox<?> silicon = node("#comboBoxSilicon");
        // Choosing the second silicon entry gives a different set of CLK values and disables
        // CLK2's field and check box.
        Fx.call(() -> { silicon.getSelectionModel().select(1); return null; });
        Fx.call(() -> null);
        assertEquals(fields("2500.0000 MHz", "125.0000", "100.0000", "50.0000", "312.5000"), si5338Fields());
        assertTrue(c.textFieldCLK2.isDisabled());
        assertTrue(c.checkBoxDiableCLK2.isDisabled());
    }

    @Test
    void si5341ReadSetDefaultImportAndOutputEnable() throws Exception {
        btsView = openStandAlone();
        ClockController c = btsView.clockView.clkController;
        // The ten outputs' frequencies as read from the board; Default must bring all of them
        // back.
        String[] board = {"100.00000", "125.00000", "156.25000", "156.25000", "100.00000", "125.00000",
            "312.50000", "100.00000", "250.00000", "50.00000"};

        runTask(c.buttonRead1);
        assertEquals("13500.00000 MHz", c.labelFvco1.getText());
        assertEquals(String.join(" ", board), si5341Fields());

        // The plan for OUT0 to OUT9, entered into the text fields that out() finds by reflection.
        String[] plan = {"200", "100", "50", "25", "156.25", "156.25", "312.5", "125", "250", "100"};
        Fx.call(() -> {
            for (int i = 0; i < 10; i++) {
                out(c, i).setText(plan[i]);
            }
            return null;
        });
        runTask(c.buttonSet1);
        // Set moves the VCO label from 13500 to 13600 MHz; Default below restores both the VCO and
        // all ten board values.
        assertEquals("13600.00000 MHz", c.labelFvco1.getText());
        assertEquals("200.00000 100.00000 50.00000 25.00000 156.25000 156.25000 312.50000 125.00000 250.00000 100.00000",
            si5341Fields());

        runTask(c.buttonDefault1);
        assertEquals("13500.00000 MHz", c.labelFvco1.getText());
        assertEquals(String.join(" ", board), si5341Fields());

        // OUT0's R divider 4: 1000 MHz / 4.
        importFile(c.buttonImport1, "Si5341 map\n0x024A,0x01\n");
        // This map gives the register as 0x-prefixed hex, while the other chip's map uses
        // decimal,XXh lines.
        assertTrue(Fx.closeDialog().contains("imported successfully"));
        Fx.call(() -> null);
        assertEquals("250.00000", c.textFieldOUT0.getText());

        // Choosing the second output-enable entry disables OUT4 after a dialog; choosing the first
        // entry, inside Fx.call with no dialog handled, enables it again.
        Platform.runLater(() -> c.comboBoxOUT4.getSelectionModel().select(1));
        assertTrue(Fx.closeDialog().contains("disable clock4"));
        Fx.call(() -> null);
        assertFalse(btsView.clockView.si5341.isOutEnabled(4));
        assertTrue(c.textFieldOUT4.isDisabled());
        Fx.call(() -> { c.comboBoxOUT4.getSelectionModel().select(0); return null; });
        assertTrue(btsView.clockView.si5341.isOutEnabled(4));
        assertFalse(c.textFieldOUT4.isDisabled());
    }

    @Test
    void si5338FrequencyPlanRules() throws Exception {
        btsView = openStandAlone();
        Si5338 si5338 = btsView.clockView.si5338Array.get(0);

        // 400, 400, 100 and 25 all fit a 2400 MHz VCO: 2400/400 = 6, 2400/100 = 24 and 2400/25 =
        // 96.
        si5338.setCLKs(400, 400, 100, 25);
        si5338.readSi5338();
        assertEquals(2400, si5338.getFvco(), 1e-9);
        assertEquals(400, si5338.getCLK(1), 1e-9);
        assertEquals(25, si5338.getCLK(3), 1e-9);

        // Each row pairs the requested CLK0, and after a space an optional CLK1, with the expected
        // refusal text; when no CLK1 is given it is 100.
        String[][] refused = {
            {"360", "Frequency 350 - 367MHz is not allowed!"},
            {"500", "Frequency 473.33 - 550MHz is not allowed!"},
            {"720", "Frequency has to be less than 710MHz!"},
            {"400 450", "Only 1 frequency can be set above 350MHz"}};
        for (String[] r : refused) {
            String[] f = r[0].split(" ");
            double c1 = f.length > 1 ? Double.parseDouble(f[1]) : 100;
            // setCLKs runs on its own thread because the refusal dialog may hold its caller until
            // the test thread closes the dialog; join waits at most 10 s.
            Thread set = new Thread(() -> si5338.setCLKs(Double.parseDouble(f[0]), c1, 100, 100));
            set.start();
            assertTrue(Fx.closeDialog().contains(r[1]), r[0]);
            set.join(10000);
            si5338.readSi5338();
            // A refused plan leaves the chip as it was, so CLK0 still reads 400.
            assertEquals(400, si5338.getCLK(0), 1e-9, r[0]);
        }
    }

    @Test
    void si5341FrequencyPlanRules() throws Exception {
        btsView = openStandAlone();
        Si5341 si5341 = btsView.clockView.si5341;

        // 712.5 MHz on OUT9 is accepted and read back; the next call with 720 is refused as too
        // high.
        si5341.setCLKs(100, 100, 100, 100, 100, 100, 100, 100, 100, 712.5);
        si5341.readSi5341();
        assertEquals(712.5, si5341.getCLK(9), 1e-6);
        assertEquals(100, si5341.getCLK(0), 1e-6);

        si5341.setCLKs(100, 100, 100, 100, 100, 100, 100, 100, 100, 720);
        assertTrue(Fx.closeDialog().contains("lower than 712.5MHz"));
        // Six frequencies no two of which share a multisynth.
        si5341.setCLKs(101, 103, 107, 109, 113, 127, 100, 100, 100, 100);
        // Both refused plans leave the earlier 712.5 and 100 MHz settings in place.
        assertTrue(Fx.closeDialog().contains("impossible"));
        si5341.readSi5341();
        assertEquals(712.5, si5341.getCLK(9), 1e-6);
        assertEquals(100, si5341.getCLK(0), 1e-6);

        // 625 is four times 156.25, so the two share a multisynth and five are enough.
        si5341.setCLKs(625, 156.25, 156.25, 156.25, 150, 250, 400, 106.25, 106.25, 106.25);
        si5341.readSi5341();
        assertEquals(625, si5341.getCLK(0), 1e-6);
        assertEquals(156.25, si5341.getCLK(1), 1e-6);
    }

    // ------------------------------------------------------------------ helpers

    private static BtsView openStandAlone() throws Exception {
        // parseArgs puts the app in clock mode before the view is built, as -mode clk does at
        // start-up.
        BtsApp.parseArgs(new String[] {"-mode", "clk"});
        BtsView bv = Fx.call(() -> {
            BtsView v = new BtsView(new BtsApp());
            v.initialize();
            return v;
        });
        // Waits until both the tool and its controller exist and the message area reports a
        // connection.
        Fx.waitUntil(() -> bv.clockView != null && bv.clockView.clkController != null
            && "Connected to the target".equals(bv.clockView.clkController.textAreaMessage.getText()));
        // init posts the field updates (and the output combos' actions) after that text
        Fx.call(() -> null);
        return bv;
    }

    private static void fire(ButtonBase b) throws Exception {
        Fx.call(() -> { b.fire(); return null; });
    }

    /** Fires a button whose handler runs a Task, and waits until the Task has finished. */
    private void runTask(ButtonBase b) throws Exception {
        fire(b);
        // The cursor back at DEFAULT signals that the Task has ended; the empty call after it lets
        // the UI updates it queued land before the test reads fields.
        Fx.waitUntil(() -> btsView.clockView.stageClock.getScene().getCursor() == Cursor.DEFAULT);
        Fx.call(() -> null);
    }

    /**
     * Fires an Import button and picks the map in the file chooser as a user would. The chooser
     * opens in the working folder, where the map is put under a name that sorts first; with no
     * window manager it sits at the top left and gets no keyboard, so the row is double-clicked.
     */
    private void importFile(ButtonBase b, String text) throws Exception {
        // The map is written to the working folder under a name starting with 000- so it sorts
        // first in the chooser; finally deletes it even if picking it fails.
        Path map = Path.of("000-clock-map.txt");
        Files.writeString(map, text);
        try {
            Platform.runLater(b::fire);
            // Two seconds for the chooser to open, then two clicks at a fixed screen point on its
            // first row.
            Thread.sleep(2000);
            Robot robot = new Robot();
            robot.setAutoDelay(30);
            robot.mouseMove(240, 83);
            for (int i = 0; i < 2; i++) {
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            }
            Fx.waitUntil(() -> btsView.clockView.stageClock.getScene().getCursor() == Cursor.DEFAULT);
        } finally {
            Files.delete(map);
        }
    }

    private static Set<Long> servers() {
        // Searches all descendants of this JVM, not only its direct children, for live processes
        // whose command line names system-console.
        return ProcessHandle.current().descendants()
            .filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains("system-console"))
            .map(ProcessHandle::pid).collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    private <T> T node(String id) throws Exception {
        return Fx.call(() -> (T) btsView.clockView.stageClock.getScene().lookup(id));
    }

    private static String fields(String... f) {
        return String.join(" ", f);
    }

    private String si5338Fields() throws Exception {
        ClockController c = btsView.clockView.clkController;
        TextField clk1 = node("#textFieldCLK1");
        return Fx.call(() -> fields(c.labelFvco0.getText(), c.textFieldCLK0.getText(), clk1.getText(),
            c.textFieldCLK2.getText(), c.textFieldCLK3.getText()));
    }

    private String si5341Fields() throws Exception {
        ClockController c = btsView.clockView.clkController;
        return Fx.call(() -> {
            String[] f = new String[10];
            for (int i = 0; i < 10; i++) {
                f[i] = out(c, i).getText();
            }
            return String.join(" ", f);
        });
    }

    private static TextField out(ClockController c, int i) throws Exception {
        // Looks up the public field textFieldOUT0 to textFieldOUT9 by name, so the ten outputs can
        // be handled in one loop.
        return (TextField) ClockController.class.getField("textFieldOUT" + i).get(c);
    }

    private int readReg(int dev, int reg) {
        // A new I2CCont is built on the tool's I2C master service for each access; dev is the
        // chip's bus address and reg the register number.
        return new I2CCont(1, btsView.clockView.i2cMasterService, 0x200).readReg8(dev, reg);
    }

    private void writeReg(int dev, int reg, int val) {
        new I2CCont(1, btsView.clockView.i2cMasterService, 0x200).writeReg8(dev, reg, val);
    }
}
