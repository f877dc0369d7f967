/*
 * Runs the production test window end to end. Each test opens it through open, which sets -mode
 * pta, builds a BtsView and answers the config dialog with a CfgAction. The test then ticks some
 * of the seven tests, presses Start, waits for "Test finish!" and reads the newest SN*.txt log
 * written since the instance was made. TESTS fixes the order of checkbox ids, progress labels and
 * the results string. The I2C bytes from Fx.boardFileI2c are kept for the whole class and passed
 * back to Fx.giveBackI2c at the end, after .state/state.json is deleted. After each test, its
 * windows, heartbeat and connection are closed and its log files deleted.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.i2c.I2CCont;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The production test (BtsApp -mode pta) as BtsView opens it, against the stand-in board: the
 * config dialog, runs of ticked tests, the log file and the Log and Close buttons.
 */
class ProductionTestTest {

    /**
     * Order matters: results() joins the labels in this order, so "Pass - - Pass - - -" means MaxV
     * and Pcie passed and nothing else ran.
     */
    static final String[] TESTS = {"MaxV", "Gpio", "Fmc", "Pcie", "Qts", "Emif", "DisplayPort"};

    private BtsView btsView;
    private Scene pta;
    /**
     * publish can run on whichever thread logs, so the list is synchronized.
     */
    private final List<String> severe = Collections.synchronizedList(new ArrayList<>());
    /**
     * Collects the message of every record it is given, at any level. It is added to the logger
     * only in the log-file test and removed after each test.
     */
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) { severe.add(r.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };
    /**
     * Set when the instance is made, and JUnit makes one instance per test method by default.
     * logFiles uses it to ignore files left by earlier tests.
     */
    private final long started = System.currentTimeMillis();
    /**
     * Static because it is filled in BeforeAll and read in AfterAll, which run without an
     * instance.
     */
    private static byte[] i2cFound;

    @BeforeAll
    static void clockChipsFromTheBoardFile() throws Exception {
        i2cFound = Fx.boardFileI2c();
    }

    @AfterAll
    static void boardBackToItsInitialDesigns() throws Exception {
        java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(".state", "state.json"));
        Fx.giveBackI2c(i2cFound);
    }

    @AfterEach
    void closeTool() throws Exception {
        AppMain.myLogger.removeHandler(logHandler);
        if (btsView != null) {
            Fx.call(() -> {
                // Iterates over a copy, because closing a stage changes the live Window.getWindows
                // list.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w instanceof Stage) ((Stage) w).close();
                }
                return null;
            });
            if (btsView.heartBeat != null) btsView.heartBeat.close();
            btsView.clientApp.tearDown();
            // Waits for every child process started by the program to end before the next test
            // opens another one.
            Fx.poll(() -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
        }
        for (File f : logFiles()) f.delete();
    }

    @Test
    void configDialogOkTakesTheValuesAndCancelKeepsThem() throws Exception {
        // The CfgAction fills the dialog on the FX thread and returns the id of the button to
        // press.
        open(cfg -> {
            text(cfg, "#textFieldSN").setText("ABC12345");
            combo(cfg, "#comboBoxRevison").getSelectionModel().select("Rev C");
            combo(cfg, "#comboBoxSilicon").getSelectionModel().select("PRD-1");
            combo(cfg, "#comboBoxDataPattern").getSelectionModel().select("prbs7");
            combo(cfg, "#comboBoxQts").getSelectionModel().select("SFP");
            text(cfg, "#textFieldXcvrDuration").setText("300");
            combo(cfg, "#comboBoxEmifType").getSelectionModel().select(1);
            text(cfg, "#textFieldEmifDuration").setText("200");
            return "#buttonOK";
        });
        tick("Qts", "Emif");
        String log = run();
        // Serial ABC12345 gives SN2345: the name keeps the last four characters, then the silicon
        // and a 14-digit time.
        assertTrue(logFiles().get(0).getName().matches("SN2345-PRD-1-\\d{14}\\.txt"));
        assertTrue(log.contains(" ---------- prbs7 test ----------\r\n Wait for 300 ms\r\n Channel 0 prbs7 Test Pass!"), log);
        assertTrue(log.contains("SFP TEST") && !log.contains("QSFP TEST") && !log.contains("SMA TEST"), log);
        // PRD-1 with DDR4 type 1 runs at 166.667 MHz, set on the Si5338 and restored afterwards
        // (the stand-in board's CLK0 starts at 100 MHz).
        assertTrue(log.contains(" Set reference clk frequency to 166.667000MHz"), log);
        assertTrue(log.contains("DDR4 TEST") && log.contains(" Wait for 200 ms"), log);
        assertTrue(log.contains(" Check Error Counter After Adding One Error: Passed!\r\n Check Initial Status: Passed!\r\n"
            + " Check Error Counter After Error Clear: Passed!"), log);
        // The four Si5338 outputs as read back after the run, formatted to three decimals.
        assertEquals("133.333 125.000 156.250 250.000", si5338Clocks());

        // Config again: other values, then Cancel keeps the ones taken by OK.
        Platform.runLater(() -> node("#buttonConfig", ButtonBase.class).fire());
        Scene cfg = waitForScene("#buttonCancel");
        Fx.call(() -> {
            combo(cfg, "#comboBoxDataPattern").getSelectionModel().select("All");
            combo(cfg, "#comboBoxQts").getSelectionModel().select("All");
            text(cfg, "#textFieldXcvrDuration").setText("5000");
            ((ButtonBase) cfg.lookup("#buttonCancel")).fire();
            return null;
        });
        Thread.sleep(1000);     // a new log file name (time to the second)
        log = run();
        // Cancel kept the SFP port, the prbs7 pattern and the 300 ms set by the first OK.
        assertTrue(log.contains("SFP TEST") && !log.contains("QSFP TEST") && !log.contains("prbs31"), log);
        assertTrue(log.contains(" ---------- prbs7 test ----------\r\n Wait for 300 ms"), log);
        assertTrue(log.contains("DDR4 TEST"), log);
    }

    @Test
    void tickedTestsAndAllShowTheirResults() throws Exception {
        open(cfg -> {
            text(cfg, "#textFieldSN").setText("0001");
            combo(cfg, "#comboBoxQts").getSelectionModel().select("All");
            combo(cfg, "#comboBoxDataPattern").getSelectionModel().select("All");
            text(cfg, "#textFieldXcvrDuration").setText("100");
            text(cfg, "#textFieldEmifDuration").setText("100");
            return "#buttonOK";
        });
        tick("MaxV", "Pcie");
        run();
        assertEquals("Test finish!\nPlease refer to log file for detailed information.", node("#textAreaMain", TextArea.class).getText());
        // Only the ticked MaxV and Pcie show Pass. Unrun tests leave their progress at 0 and their
        // image empty.
        assertEquals("Pass - - Pass - - -", results());
        assertEquals(1.0, node("#progressBarPcie", ProgressBar.class).getProgress());
        assertEquals(0.0, node("#progressBarFmc", ProgressBar.class).getProgress());
        assertNotNull(node("#imageViewMaxV", ImageView.class).getImage());
        assertNull(node("#imageViewGpio", ImageView.class).getImage());

        // The All box ticks all seven tests here, and firing it again at the end unticks all
        // seven.
        Fx.call(() -> { node("#checkBoxAll", ButtonBase.class).fire(); return null; });
        for (String t : TESTS) assertTrue(node("#checkBox" + t, CheckBox.class).isSelected(), t);
        start();
        // The DisplayPort test waits on a question dialog; answering OK counts as seeing the
        // colour bar.
        assertEquals("Display Port Test\nCan you can see the colorbar on the screen?", answerDialog(ButtonType.OK, 120));
        String log = finished();
        assertEquals("Pass Pass Pass Pass Pass Pass Pass", results(), log);
        for (String t : TESTS) assertNotNull(node("#imageView" + t, ImageView.class).getImage(), t);
        // USB loopback: 40 MB/s in the stand-in for 30 s
        assertTrue(log.contains(" Loopback Test Passed, speed: 320 Mbits/s"), log);
        assertTrue(log.contains(" I2C QSFP Interface TEST PASS: 0x31 0x36 0x30 0x38 0x31 0x35 0x30 0x30"), log);
        assertTrue(log.contains(" Channel 16 low_frequency Test Pass!"), log);
        assertTrue(log.contains("SDI TEST") && log.contains("SMA TEST") && log.contains("QSFP TEST"), log);
        Fx.call(() -> { node("#checkBoxAll", ButtonBase.class).fire(); return null; });
        for (String t : TESTS) assertFalse(node("#checkBox" + t, CheckBox.class).isSelected(), t);
    }

    @Test
    void logFileReportAndLogButton() throws Exception {
        open(cfg -> {
            text(cfg, "#textFieldSN").setText("SN-7788");
            return "#buttonOK";
        });
        // Added after open, so it collects only the records from the run and from the Log button.
        AppMain.myLogger.addHandler(logHandler);

        tick("MaxV");
        String log = run();
        // SN-7788 gives SN7788: the last four characters, 7788, follow the SN prefix.
        File file = logFiles().stream().filter(f -> f.getName().startsWith("SN7788-PRD-1-")).findFirst().get();
        assertTrue(log.startsWith("#############################################################\r\n"
            + "##            Stratix10 FPGA Production Test               ##\r\n"), log);
        assertTrue(log.contains(" I2C PLL Si570(X3) Interface TEST PASS: 0x0 0x0 0x0 0x0 0x0 0x0 0x0 0x1 0xc2 0xbb 0xbc 0x72 0xf0 0x0 0x0 0x0"), log);
        assertTrue(log.contains(" I2C ED8101(U82) Interface TEST PASS: "), log);
        assertTrue(log.contains(" Read System MAX ID Info: 0x105 "), log);
        assertTrue(log.endsWith("======================== Test Report ========================\r\n"
            + "-------------------------------------------------------------\r\n"
            + " max5           |\tTest Passed!\r\n"
            + "-------------------------------------------------------------\r\n"
            + " gpio           |\tNot Test\r\n"
            + "-------------------------------------------------------------\r\n"
            + " fmc            |\tNot Test\r\n"
            + "-------------------------------------------------------------\r\n"
            + " pcie           |\tNot Test\r\n"
            + "-------------------------------------------------------------\r\n"
            + " qts_com        |\tNot Test\r\n"
            + "-------------------------------------------------------------\r\n"
            + " emif           |\tNot Test\r\n"
            + "-------------------------------------------------------------\r\n"
            + " display_port   |\tNot Test\r\n"
            + "-------------------------------------------------------------\r\n"), log);

        // After a run it hands that run's file to the opener (cmd.exe is Windows only: the error
        // is logged).
        Fx.call(() -> { node("#buttonLog", ButtonBase.class).fire(); return null; });
        // Where cmd.exe cannot start, the Log button's failure is logged with a message naming
        // cmd.exe; the log file is left in place.
        assertTrue(severe.stream().anyMatch(m -> m.contains("cmd.exe")), severe.toString());
        assertTrue(file.exists());
    }

    @Test
    void closeEndsTheProgramAndItsSystemConsole() throws Exception {
        // Starts the same java executable with this class path, running PtaCloseMain in its own
        // JVM so that Close can end a whole process.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
            System.getProperty("java.class.path"), PtaCloseMain.class.getName()).inheritIO().start();
        List<ProcessHandle> children = new ArrayList<>();
        // Every 200 ms while the child runs, records the processes it has started. After it exits,
        // the list shows what Close had to end. The time limit counts from the instance's start.
        while (!p.waitFor(200, TimeUnit.MILLISECONDS)) {
            p.descendants().filter(h -> !children.contains(h)).forEach(children::add);
            assertTrue(System.currentTimeMillis() - started < 60000, "timed out");
        }
        // PtaCloseMain exits with 3 if it is still alive 30 s after Close, so 0 means Close itself
        // ended the program.
        assertEquals(0, p.exitValue());
        new File("bts_log.txt.1").delete();     // the child's program log, beside ours
        assertFalse(children.isEmpty());
        // Every process the child started must also be gone.
        Fx.poll(() -> children.stream().noneMatch(ProcessHandle::isAlive));
    }

    // Rules the runs rest on

    @Test
    void aSecondRunReportsOnlyItsOwnResults() throws Exception {
        open(cfg -> {
            text(cfg, "#textFieldSN").setText("4444");
            return "#buttonOK";
        });
        tick("DisplayPort");
        start();
        // CANCEL is the answer for no colour bar, which fails the DisplayPort test.
        answerDialog(ButtonType.CANCEL, 60);
        String log = finished();
        assertTrue(log.contains("NO colorbar on the screen") && log.contains(" display_port   |\tTest Failed!"), log);
        assertEquals("- - - - - - Fail", results());

        Thread.sleep(1000);     // a new log file name (time to the second)
        start();
        answerDialog(ButtonType.OK, 60);
        log = finished();
        assertTrue(log.contains(" display_port   |\tTest Passed!"), log);
        // The second run's labels and report show only its own DisplayPort result, not the earlier
        // Fail.
        assertEquals("- - - - - - Pass", results());
    }

    @Test
    void aCancelledConfigTestsTheDefaultsShown() throws Exception {
        // The duration typed here is discarded by Cancel, so the run uses the 10000 ms the dialog
        // showed by default.
        open(cfg -> {
            text(cfg, "#textFieldSN").setText("5555");
            text(cfg, "#textFieldXcvrDuration").setText("100");
            assertEquals("All", combo(cfg, "#comboBoxQts").getSelectionModel().getSelectedItem());
            return "#buttonCancel";
        });
        tick("Qts");
        String log = run();
        // all four ports, for the 10 s default duration the dialog showed
        for (String port : new String[] {"SFP", "QSFP", "SMA", "SDI"}) {
            assertTrue(log.contains(" ======================== " + port + " TEST ========================"), port);
        }
        assertTrue(log.contains(" Wait for 10000 ms") && log.contains(" qts_com        |\tTest Passed!"), log);
    }

    @Test
    void aSerialNumberShorterThanFourCharactersNamesTheLog() throws Exception {
        // A serial shorter than four characters is used whole: "12" gives SN12.
        open(cfg -> {
            text(cfg, "#textFieldSN").setText("12");
            return "#buttonOK";
        });
        tick("DisplayPort");
        start();
        answerDialog(ButtonType.OK, 60);
        String log = finished();
        assertTrue(logFiles().get(0).getName().matches("SN12-PRD-1-\\d{14}\\.txt"));
        assertTrue(log.contains(" display_port   |\tTest Passed!"), log);
    }

    // ------------------------------------------------------------------ helpers

    interface CfgAction {
        /**
         * Fills the dialog and returns the id of the button that open then fires.
         */
        String fill(Scene cfg) throws Exception;
    }

    /** Opens the PTA as BtsApp does for -mode pta and answers the config dialog shown first. */
    private void open(CfgAction action) throws Exception {
        Fx.start();
        BtsApp.parseArgs(new String[] {"-mode", "pta"});
        BtsView[] bv = new BtsView[1];
        // The view is built on the FX thread; waitForScene then polls until its config dialog
        // shows.
        Platform.runLater(() -> {
            bv[0] = new BtsView(new BtsApp());
            bv[0].initialize();
        });
        Scene cfg = waitForScene("#buttonOK");
        // Read only after the dialog has appeared, by which time the runLater above has set bv[0].
        btsView = bv[0];
        Fx.call(() -> {
            ((ButtonBase) cfg.lookup(action.fill(cfg))).fire();
            return null;
        });
        // The main test scene is found by its Start button once the dialog has closed.
        pta = waitForScene("#buttonStart");
    }

    /**
     * Polls the showing windows on the FX thread and returns the scene of the first one that
     * contains the id.
     */
    static Scene waitForScene(String id) throws Exception {
        Scene[] found = new Scene[1];
        Fx.poll(() -> Fx.call(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().lookup(id) != null) {
                    found[0] = w.getScene();
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    private <T extends Node> T node(String id, Class<T> type) {
        // A missing id gives null; a node of another type makes cast throw ClassCastException.
        return type.cast(pta.lookup(id));
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> combo(Scene s, String id) {
        return (ComboBox<String>) s.lookup(id);
    }

    private static TextField text(Scene s, String id) {
        return (TextField) s.lookup(id);
    }

    private void tick(String... tests) throws Exception {
        Fx.call(() -> {
            // Each of the seven boxes is set to whether it is named, so any test not listed is
            // unticked.
            for (String t : TESTS) node("#checkBox" + t, CheckBox.class).setSelected(List.of(tests).contains(t));
            return null;
        });
    }

    /** Presses Start and waits for the run to end; returns that run's log. */
    private String run() throws Exception {
        start();
        return finished();
    }

    /** Presses Start; the run itself follows on the FX thread. */
    private void start() throws Exception {
        Fx.call(() -> {
            // Cleared so that finished() sees this run's "Test finish!" rather than the previous
            // one's.
            node("#textAreaMain", TextArea.class).setText("");
            node("#buttonStart", ButtonBase.class).fire();
            return null;
        });
    }

    private String finished() throws Exception {
        // Waits with a limit of 120, then reads the last file in name order. Within one test the
        // SN and silicon prefix stay the same, so name order follows the 14-digit time.
        Fx.poll(() -> Fx.call(() -> node("#textAreaMain", TextArea.class).getText().startsWith("Test finish!")), 120);
        List<File> files = logFiles();
        return Files.readString(files.get(files.size() - 1).toPath());
    }

    /** Log files written since the test started, oldest first. */
    private List<File> logFiles() {
        File[] files = new File(".").listFiles((d, n) -> n.matches("SN.*-.*-\\d{14}\\.txt"));
        List<File> out = new ArrayList<>();
        // The 1000 ms slack keeps a file whose modification time falls in the same second as
        // started.
        for (File f : files) if (f.lastModified() >= started - 1000) out.add(f);
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    private String results() throws Exception {
        return Fx.call(() -> {
            List<String> r = new ArrayList<>();
            for (String t : TESTS) {
                String s = node("#labelProgress" + t, Label.class).getText();
                // Any label text other than Pass or Fail, including an empty one, is shown as "-".
                r.add(s.equals("Pass") || s.equals("Fail") ? s : "-");
            }
            return String.join(" ", r);
        });
    }

    /** CLK0..3 of the Si5338 at 0x70 behind the MAX I2C core, read as the clock tool reads them. */
    private String si5338Clocks() throws Exception {
        // Opens an EXCLUSIVE service on the MAX's phy_0 at 0x200, closed as soon as the Si5338 has
        // been read.
        MasterService ms = new MasterService(btsView.clientApp, SysConService.DeviceType.MAX, btsView.maxIndex, "phy_0",
            0x200, 64, SysConService.AccessMode.EXCLUSIVE);
        Si5338 si5338 = new Si5338(new I2CCont(1, ms, 0x200), 0x200, 0x70);
        si5338.readSi5338();
        ms.closeService();
        return String.format("%.3f %.3f %.3f %.3f", si5338.getCLK(0), si5338.getCLK(1), si5338.getCLK(2), si5338.getCLK(3));
    }

    /** Waits for a MsgBox dialog, presses the given button and returns its title and text. */
    static String answerDialog(ButtonType button, int seconds) throws Exception {
        String[] text = new String[1];
        Fx.poll(() -> Fx.call(() -> {
            for (Window w : Window.getWindows()) {
                // A showing window whose root is a DialogPane is taken as the dialog; its title
                // and content are joined with a newline.
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    text[0] = ((Stage) w).getTitle() + "\n" + pane.getContentText();
                    ((ButtonBase) pane.lookupButton(button)).fire();
                    return true;
                }
            }
            return false;
        }), seconds);
        return text[0];
    }

    /** Started in its own JVM by the Close test: opens the PTA, answers OK, presses Close. */
    public static final class PtaCloseMain {
        /**
         * Exits with 3 after 30 s if Close has not already ended the JVM; the parent test expects
         * 0.
         */
        public static void main(String[] args) throws Exception {
            ProductionTestTest t = new ProductionTestTest();
            t.open(cfg -> {
                text(cfg, "#textFieldSN").setText("1234");
                return "#buttonOK";
            });
            // Close is pressed on the FX thread once open has returned with the main scene found.
            Platform.runLater(() -> t.node("#buttonClose", ButtonBase.class).fire());
            Thread.sleep(30000);
            System.exit(3);
        }
    }
}
