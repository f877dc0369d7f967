/*
 * Checks four rules the main window's start depends on. The first is how DesignDetection turns
 * three words written to the FPGA's master into an image type and a message in a text area. The
 * others are how QuartusVersionChecker.versionCompare orders version strings, how BtsApp.parseArgs
 * sets the static mode and log level, and how the version selector maps a typed serial number to a
 * chip and saves it in bts.ini. Only the first test opens a board connection, so it tears that
 * connection down in a finally block.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The rules the main window's start rests on. */
class MainWindowRulesTest {

    @Test
    void designWordsGiveTheImageType() throws Exception {
        // Called before the TextArea is created through Fx.call and before each later read or
        // write of it.
        Fx.start();
        BtsView view = new BtsView(new BtsApp());
        view.clientApp = new ClientApp();
        try {
            view.clientApp.setFpgaNameRegex(".*ND.*|.*0DD.*|1S.*");
            view.clientApp.connect();
            new JtagInfo(view.clientApp).retrieveBoardsInfo();
            // Uses the JTAG cable of the first board in the list. If the list is empty, get(0)
            // throws, and the finally block still tears the connection down.
            view.clientApp.setJtagCableName(view.clientApp.getBoardInfoArray().get(0).getJtagCableName());
            // Matches the device index 2 given to the MasterService below. The test writes through
            // that service and expects DesignDetection to read the same words.
            view.fpgaIndex = 2;
            TextArea text = Fx.call(TextArea::new);
            DesignDetection detection = new DesignDetection(view, text);
            // READWRITE access is what lets the loop write the words that detection then reads.
            MasterService words = new MasterService(view.clientApp, SysConService.DeviceType.FPGA, 2, "master",
                    0, 16, SysConService.AccessMode.READWRITE);
            // Each row holds three hex words written from offset 0, then the expected result. If
            // the result has a space, the part before it is the type and the rest must appear in
            // the text area; for example, row ADB5 must give UNKNOWN and show "The production ID
            // 0x0000adb5".
            String[][] cases = {
                {"ADB4", "53415358", "50434945", "PCIE"}, {"ADB4", "53415358", "44445233", "DDR3"},
                {"ADB4", "53415358", "44445234", "DDR4"}, {"ADB4", "53415358", "51445234", "QDR4"},
                {"ADB4", "53415358", "524C4452", "RLDR"}, {"ADB4", "53415358", "464D4341", "FMCA"},
                {"ADB4", "53415358", "464D4342", "FMCB"}, {"ADB4", "53415358", "4750494F", "CONFIG"},
                {"ADB4", "53415358", "58435633", "QSFP_SFP"}, {"ADB4", "53415358", "58435652", "MXP"},
                {"ADB4", "53415358", "44495350", "UNKNOWN The SOF ID read from this sof is 0x44495350."},
                {"ADB5", "53415358", "4750494F", "UNKNOWN The production ID 0x0000adb5"},
                {"ADB4", "41475349", "4750494F", "UNKNOWN The board ID 0x41475349"},
            };
            for (String[] c : cases) {
                // parseUnsignedInt with radix 16 accepts words up to FFFFFFFF, where parseInt
                // would throw.
                words.masterWriteWords(0, new int[] {Integer.parseUnsignedInt(c[0], 16),
                        Integer.parseUnsignedInt(c[1], 16), Integer.parseUnsignedInt(c[2], 16)});
                // Cleared before each case so a message left by an earlier row cannot satisfy the
                // check.
                Fx.call(() -> { text.setText(""); return null; });
                String type = detection.readFpgaImageType().toString();
                String shown = Fx.call(text::getText);
                String expected = c[3];
                if (expected.contains(" ")) {
                    // For "UNKNOWN The board ID 0x41475349", the type must be "UNKNOWN" and the
                    // text must contain "The board ID 0x41475349".
                    assertEquals(expected.substring(0, expected.indexOf(' ')), type);
                    assertEquals(true, shown.contains(expected.substring(expected.indexOf(' ') + 1)), shown);
                } else {
                    assertEquals(expected, type);
                    // A recognised type writes nothing to the text area.
                    assertEquals("", shown);
                }
            }
            // Reached only if every case passed; otherwise only tearDown runs.
            words.closeService();
        } finally {
            view.clientApp.tearDown();
        }
    }

    @Test
    void quartusVersionsCompare() {
        // The first fields differ (20 against 17), so the result is 1.
        assertEquals(1, (int) QuartusVersionChecker.versionCompare("20.1.0", "17.0"));
        assertEquals(0, (int) QuartusVersionChecker.versionCompare("17.0", "17.0"));
        assertEquals(-1, (int) QuartusVersionChecker.versionCompare("14.0", "14.1"));
        assertEquals(1, (int) QuartusVersionChecker.versionCompare("17.0.0", "17.0"));   // longer is newer
        assertEquals(-1, (int) QuartusVersionChecker.versionCompare("9.1", "14.1"));     // numbers, not text
        assertEquals(0, (int) QuartusVersionChecker.versionCompare("", "14.1"));         // unreadable: passes
    }

    @Test
    void argumentsSetModeAndLogLevel() {
        try {
            BtsApp.parseArgs(new String[] {"-mode", "pro"});
            assertEquals(BtsApp.AppType.PRO, BtsApp.appType);
            BtsApp.parseArgs(new String[] {"-verbose", "-mode", "pwr", "-log", "FINE"});
            assertEquals(BtsApp.AppType.PWR, BtsApp.appType);
            assertEquals(Level.FINE, AppMain.myLogger.getLevel());
            // appType is static, so each call is checked against what the previous call left.
            BtsApp.parseArgs(new String[] {"-mode", "bogus"});                // unknown name: unchanged
            assertEquals(BtsApp.AppType.PWR, BtsApp.appType);
            BtsApp.parseArgs(new String[] {"-mode", "clk", "-log", "LOUD", "-mode", "pta"});   // stops at the error
            assertEquals(BtsApp.AppType.CLK, BtsApp.appType);
            // FINE was set earlier, yet the level reads CONFIG after the call that met LOUD.
            assertEquals(Level.CONFIG, AppMain.myLogger.getLevel());
            BtsApp.parseArgs(new String[] {"file", "-mode", "pro"});          // options only before operands
            assertEquals(BtsApp.AppType.CLK, BtsApp.appType);
        } finally {
            // Restores the static mode and level so later tests start from BTS and CONFIG.
            BtsApp.appType = BtsApp.AppType.BTS;
            AppMain.myLogger.setLevel(Level.CONFIG);
        }
    }

    /** Enters a serial number in the version selector and presses OK; returns the chip it chose. */
    private static String chipForSerial(String serial, String dialogWords) throws Exception {
        // A one-element array lets the lambda running on the FX thread hand the controller back.
        VersionSelector[] vs = new VersionSelector[1];
        Stage stage = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(BtsApp.class.getResource("VersionSelector.fxml"));
            Stage s = new Stage();
            s.setScene(new Scene(loader.load()));
            vs[0] = loader.getController();
            vs[0].exitOnClose = false;
            s.show();
            ((RadioButton) s.getScene().lookup("#radioButtonSerial")).fire();
            ((TextField) s.getScene().lookup("#textFieldChip")).setText(serial);
            return s;
        });
        // Fired through later rather than Fx.call, so that answer on the next line can press a
        // dialog that OK opens.
        MainWindowBase.later(() -> { ((Button) stage.getScene().lookup("#buttonOK")).fire(); return null; });
        if (dialogWords != null)
            MainWindowBase.answer(dialogWords, ButtonType.OK);
        // Waits, with a limit of 10, until OK has closed the stage; chip is read only after that.
        Fx.waitUntil(() -> !stage.isShowing(), 10);
        return vs[0].chip;
    }

    @Test
    void serialNumberSelectsTheChip() throws Exception {
        Path ini = Path.of("bts.ini");
        // Starts from Chip=LTPRD; the final check shows that only the Chip line is rewritten, with
        // the other keys and the CRLF endings kept.
        Files.writeString(ini, "Visible=ON\r\nChip=LTPRD\r\nBoard=Rev D\r\nQuartus=20.1\r\n");
        assertEquals("ES", chipForSerial("10SX0331", null));
        assertEquals("ES2", chipForSerial("10SX0382", null));
        assertEquals("ES3", chipForSerial("10SX0500", null));
        assertEquals("PRD", chipForSerial("1000", null));
        // out of range and no digits: a dialog, and the chip stays as it was (bts.ini: PRD now)
        assertEquals("PRD", chipForSerial("10SX0400", "The input serial number is not in the correct range."));
        assertEquals("PRD", chipForSerial("SERIAL", "Please input correct serial number"));
        // The rejected serials leave the file as the last accepted one (1000, giving PRD) wrote
        // it.
        assertEquals("Visible=ON\r\nChip=PRD\r\nBoard=Rev D\r\nQuartus=20.1\r\n", Files.readString(ini));
    }
}
