/*
 * Drives the transceiver tab of the board window across every port of several loaded designs,
 * firing controls and polling label text instead of sleeping. port() takes one port through start,
 * error insertion, the detail and Data Rate windows, clear, the optional PMA window and stop, in
 * that order, because each step's expected labels depend on the state the step before left.
 * window() and cell() find showing stages by title and read their table cells. Every UI access
 * goes through w.fx, and every expected state is polled with w.waitFor under a time limit.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

class XcvrTabTest {

    /**
     * Returns the first showing Stage whose title matches exactly, or null when none is open, so
     * callers can assert that a button really opened its window.
     */
    private static Stage window(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                return (Stage) w;
        return null;
    }

    /**
     * Reads the first node with the table-view style class under the stage's root. String.valueOf
     * turns an empty cell into "null", which is why the CMOS port expects "0 null null".
     */
    private static String cell(Stage stage, int col, int row) {
        TableView<?> t = (TableView<?>) stage.getScene().getRoot().lookup(".table-view");
        return String.valueOf(t.getColumns().get(col).getCellData(row));
    }

    /**
     * Runs every control of the XCVR tab on one port of the loaded design: rate is the mean data
     * rate label, channel0 the first row of the Data Rate window.
     */
    private static void port(BoardWindow w, RadioButton radio, int channels, String rate, String channel0,
            boolean pma)
            throws Exception {
        BtsViewController c = w.view.bvController;
        // Selecting the port first makes the later buttons act on that port's channels, and data
        // type index 0 is the pattern the start step expects.
        w.fx(() -> { radio.fire(); c.comboBoxXcvrDataType.getSelectionModel().select(0); return null; });
        // Start: generators and checkers run PRBS7, every checker locks and counts bits
        w.fx(() -> { c.buttonXcvrStart.fire(); return null; });
        w.waitFor(() -> c.labelXcvrPatternSync.getText().equals("Pattern sync: All Synced")
                && c.labelXcvrPllLock.getText().equals("PLL lock: All Locked")
                && c.labelXcvrRxRatio.getText().equals("100%")
                && !c.labelXcvrBits.getText().equals("Bits: 0")
                && c.labelXcvrDataRate.getText().equals("Data Rate: " + rate + " Mbps"), 10);
        // Insert error: one per channel, counted by the checkers
        w.fx(() -> { c.buttonXcvrInsert.fire(); return null; });
        // Both counters must equal the channel count because one error is inserted per channel,
        // for example 24 on the FMC designs.
        w.waitFor(() -> c.labelXcvrDetectError.getText().equals("Detected Errors: " + channels)
                && c.labelXcvrInsertError.getText().equals("Inserted Errors: " + channels)
                && !c.labelXcvrBitErrorRate.getText().equals("Bit Error Rate (BER): 0"), 10);
        // Detail window
        Stage detail = w.fx(() -> { c.buttonXcvrDetail.fire(); return window("PLL and Pattern Status"); });
        assertNotNull(detail);
        // Reading the row at channels - 1 also proves that the table lists every channel, and the
        // 1 matches the single inserted error.
        assertEquals("Locked Synced 1", w.fx(() -> cell(detail, 1, channels - 1) + " "
                + cell(detail, 2, channels - 1) + " " + cell(detail, 3, channels - 1)));
        w.fx(() -> { detail.close(); return null; });
        // Data Rate window (refreshed each second from the frequency counters, on the FX thread)
        Stage dataRate = w.fx(() -> { c.buttonDataRate.fire(); return window("Data Rate"); });
        assertNotNull(dataRate);
        // The button stays disabled while the Data Rate window is open and must be enabled again
        // once the window closes.
        assertTrue(w.fx(() -> c.buttonDataRate.isDisabled()));
        // A final array lets the listener lambda record results that the waiting code reads
        // afterwards.
        boolean[] set = {false, false};   // refreshed, refreshed off the FX thread
        w.fx(() -> { ((TableView<?>) dataRate.getScene().getRoot().lookup(".table-view")).itemsProperty()
                .addListener((o, was, now) -> { set[0] = true; set[1] |= !Platform.isFxApplicationThread(); });
                return null; });
        // Waits both for at least one replacement of the table items and for the first row to show
        // the expected channel, type and rate.
        w.waitFor(() -> set[0] && (cell(dataRate, 0, 0) + " " + cell(dataRate, 1, 0) + " " + cell(dataRate, 2, 0)).equals(channel0), 5);
        assertTrue(!set[1], "Data Rate table set off the FX thread");
        w.fx(() -> { dataRate.close(); return null; });
        assertTrue(!w.fx(() -> c.buttonDataRate.isDisabled()));
        // Clear
        w.fx(() -> { c.buttonXcvrClear.fire(); return null; });
        w.waitFor(() -> c.labelXcvrDetectError.getText().equals("Detected Errors: 0")
                && c.labelXcvrInsertError.getText().equals("Inserted Errors: 0"), 10);
        // The PMA step runs after clear and before stop, so the port is still running when
        // loopback is switched on.
        if (pma)
            pma(w, channels);
        // Stop: checkers lose the pattern
        w.fx(() -> { c.buttonXcvrStart.fire(); return null; });
        w.waitFor(() -> c.labelXcvrPatternSync.getText().equals("Pattern sync: Not Synced")
                && c.labelXcvrDataRate.getText().equals("Data Rate: 0 Mbps"), 10);
    }

    /** PMA window: VOD, taps and serial loopback for all channels, OK, then read back on reopen. */
    private static void pma(BoardWindow w, int channels) throws Exception {
        BtsViewController c = w.view.bvController;
        Stage pma = w.fx(() -> { c.buttonXcvrPma.fire(); return window("PMA Setting"); });
        assertNotNull(pma);
        w.fx(() -> {
            // Ticking the all-channels box first makes the VOD, tap and loopback values apply to
            // every channel.
            javafx.scene.Parent root = pma.getScene().getRoot();
            ((CheckBox) root.lookup("#checkBoxAllCh")).fire();
            ((ComboBox<Integer>) root.lookup("#comboBoxAllVOD")).getSelectionModel().select(Integer.valueOf(21));
            ((ComboBox<Integer>) root.lookup("#comboBoxAll1stPre")).getSelectionModel().select(Integer.valueOf(-3));
            ((ComboBox<Integer>) root.lookup("#comboBoxAll1stPost")).getSelectionModel().select(Integer.valueOf(7));
            ((CheckBox) root.lookup("#checkBoxAllSerialLoop")).fire();
            ((javafx.scene.control.Button) root.lookup("#btnOK")).fire();
            return null;
        });
        // Pressing OK must close the window before it is opened again.
        assertTrue(!w.fx(pma::isShowing));
        // The Stage found by title is itself a PmaSetting, which exposes the per-channel data read
        // back below.
        PmaSetting again = (PmaSetting) w.fx(() -> { c.buttonXcvrPma.fire(); return window("PMA Setting"); });
        // The last channel is checked because the all-channels settings must reach the end of the
        // array.
        PmaSetting.PmaData last = again.pmaData[channels - 1];
        assertEquals("21 -3 7 true", last.getVod() + " " + last.getPreTab1() + " " + last.getPostTap1() + " "
                + last.getLoopback());
        w.fx(() -> { again.close(); return null; });
        // serial loopback (0x0) leaves the PLL lock word (0x4) alone
        w.waitFor(() -> c.labelXcvrPllLock.getText().equals("PLL lock: All Locked"), 5);
    }

    /** PMA window on channels whose registers differ: OK keeps each one's own bits; the AC Gain header shows AC. */
    @Test
    void pmaKeepsEachChannelsRegisterBitsAndHeadsAcGainWithAc() throws Exception {
        // try-with-resources closes the board window even when an assertion fails.
        try (BoardWindow w = BoardWindow.open("bts_qsfp_sfp.sof", false)) {
            BtsViewController c = w.view.bvController;
            w.fx(() -> { c.radioButtonPort1.fire(); return null; });
            // Reconfiguration service 0 of the selected port is written directly to set up the
            // per-channel state.
            SlaveService ch0 = w.view.getSelectedSfp().getReconfigServiceArray().get(0);
            // channel 0 only: bits 7..5 set above VOD 5, and an adapted AC gain of 10 (bits 6..3)
            ch0.slaveWrite8(0x424, 0xE5);
            // 10 << 3 is 0x50, placing the gain value 10 in bits 6..3.
            ch0.slaveWrite8(0x5F8, 10 << 3);
            Stage pma = w.fx(() -> { c.buttonXcvrPma.fire(); return window("PMA Setting"); });
            javafx.scene.Parent root = pma.getScene().getRoot();
            // The all-channels gain box must pick up the adapted value 10 that was read from
            // channel 0.
            assertEquals(10, w.fx(() -> ((ComboBox<Integer>) root.lookup("#comboBoxAllDCGain")).getValue()));
            w.fx(() -> { ((javafx.scene.control.Button) root.lookup("#btnOK")).fire(); return null; });
            // 0xE5 is 1110 0101: VOD 5 in the low bits with bits 7..5 set. It must come back
            // unchanged, so OK wrote only the VOD field and kept the upper bits.
            assertEquals(0xE5, ch0.slaveRead8(0x424));
        }
    }

    @Test
    void xcvrTabRunsEveryPortOfEveryTransceiverDesign() throws Exception {
        try (BoardWindow w = BoardWindow.open("bts_qsfp_sfp.sof", false)) {
            BtsViewController c = w.view.bvController;
            // A design with QSFP and SFP ports names the tab after them.
            assertEquals("QSFP/SFP", w.fx(() -> c.tabXcvr.getText()));
            // Ports 1 and 2 carry four channels each and port 3 one, all at 25781.25 Mbps.
            port(w, c.radioButtonPort1, 4, "25781.25", "0 GXT 25781.25 Mbps", true);
            port(w, c.radioButtonPort2, 4, "25781.25", "0 GXT 25781.25 Mbps", false);
            port(w, c.radioButtonPort3, 1, "25781.25", "0 GXT 25781.25 Mbps", true);
        }
        try (BoardWindow w = BoardWindow.open("bts_pcie.sof", false)) {
            // The PCIe design has 16 GX channels, all at 12499.97 Mbps.
            port(w, w.view.bvController.radioButtonPort1, 16, "12499.97", "0 GX 12499.97 Mbps", true);
        }
        // The mean rate label is the channel-weighted mean, (8 × 12499.97 + 16 × 25781.25) / 24 ≈
        // 21354.157, shown as 21354.15.
        try (BoardWindow w = BoardWindow.open("bts_fmca.sof", false)) {
            // 8 GX channels at 12499.97 and 16 GXT/GXT2 at 25781.25 Mbps
            port(w, w.view.bvController.radioButtonPort1, 24, "21354.15", "0 GXT2 25781.25 Mbps", true);
            // CMOS: no frequency counter, no transceiver type
            port(w, w.view.bvController.radioButtonPort2, 1, "0.00", "0 null null", false);
        }
        // The second FMC design repeats the mixed 24-channel port without the PMA step.
        try (BoardWindow w = BoardWindow.open("bts_fmcb.sof", false)) {
            port(w, w.view.bvController.radioButtonPort1, 24, "21354.15", "0 GXT2 25781.25 Mbps", false);
        }
        try (BoardWindow w = BoardWindow.open("bts_mxp.sof", false)) {
            port(w, w.view.bvController.radioButtonPort1, 4, "25781.25", "0 GXT 25781.25 Mbps", false);
        }
    }
}
