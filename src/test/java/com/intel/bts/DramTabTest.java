/*
 * Runs the DRAM tab through one full cycle on a DDR3 design and then on a DDR4 design, reading
 * every result back on the FX thread through the window helpers. A run starts with the size slider
 * on 16M and waits for the bandwidth, clock and size labels, and then for the elapsed-time clock
 * to move. It then inserts two errors, clears the counts, stops, and moves the slider to 1GB.
 * After the 16M start and again after the 1GB release, the size is also read back through the Dram
 * object.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

class DramTabTest {

    /** Digits of the elapsed-time clock (the Text nodes DigitClock draws). */
    private static String clockTexts(Node n) {
        // A Text node yields its own string, a Parent yields its children's strings joined in tree
        // order, and any other node yields "".
        if (n instanceof Text)
            return ((Text) n).getText();
        StringBuilder sb = new StringBuilder();
        if (n instanceof Parent)
            for (Node k : ((Parent) n).getChildrenUnmodifiable())
                sb.append(clockTexts(k));
        return sb.toString();
    }

    /**
     * Sets the value and then fires a primary-button release on the slider, so a handler listening
     * for the release sees the new value.
     */
    private static void release(javafx.scene.control.Slider slider, int value) {
        slider.setValue(value);
        Event.fireEvent(slider, new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, false, null));
    }


    /** Start, Insert error, Clear, Stop, the size slider and the timer on one DRAM design. */
    private static void dram(String design, String tab, String high, String freq, String rate, String mbps,
            String half, boolean ddr4) throws Exception {
        // try-with-resources closes the window even when an assertion fails, so the second design
        // can open.
        try (BoardWindow w = BoardWindow.open(design, false)) {
            BtsViewController c = w.view.bvController;
            // The Dram object is picked by the flag so the size can be read back apart from the
            // label.
            Dram dram = ddr4 ? w.view.ddr4 : w.view.ddr3;
            assertEquals(tab + " " + high + " 64K", w.fx(() -> c.tabDram.getText() + " "
                    + c.labelDramAddrHigh.getText() + " " + c.labelDramAddrVal.getText()));
            // Start with the slider on 16M
            w.fx(() -> { c.sliderDramAddr.setValue(4); c.buttonDramStart.fire(); return null; });
            // The last lambda joins the six current readings with '|'.
            w.waitFor(() -> c.labelDramTotal.getText().equals("Total : " + mbps + " MBps")
                    && c.labelDramRead.getText().equals("Read : " + half + " MBps")
                    && c.labelDramFreq.getText().equals("Ref Clock:  " + freq + " MHz")
                    && c.labelDramDataRate.getText().equals("Data Rate:  " + rate + " MHz")
                    && c.labelDramAddrVal.getText().equals("16M")
                    && c.progressBarDramTotal.getProgress() > 0, 10,
                    () -> c.labelDramTotal.getText() + "|" + c.labelDramRead.getText() + "|" + c.labelDramFreq.getText()
                    + "|" + c.labelDramDataRate.getText() + "|" + c.labelDramAddrVal.getText() + "|"
                    + c.progressBarDramTotal.getProgress());
            // For DDR3, Read 4266.66 is half of 8533.31, cut to two places. The size is 0x1000000
            // = 16×1024×1024 bytes, the 16M on the label.
            assertEquals(0x1000000, (int) w.fx(() -> { dram.readDataSizeIndex(); return dram.getDataSize(); }));
            // the elapsed-time clock runs
            w.waitFor(() -> clockTexts(c.paneDramTimer).contains("1"), 5);
            // Insert error: the controller detects it; Clear zeroes both counts
            w.fx(() -> { c.buttonDramInsertErr.fire(); c.buttonDramInsertErr.fire(); return null; });
            // Two fires must give two inserted errors and the same two detected.
            w.waitFor(() -> c.labelDramInsertedError.getText().equals("Inserted Errors: 2")
                    && c.labelDramDetectError.getText().equals("Detected Errors: 2"), 5);
            w.fx(() -> { c.buttonDramClear.fire(); return null; });
            // After a fixed pause, one read must show zero; a later nonzero count would fail here.
            Thread.sleep(500);
            assertEquals("Detected Errors: 0 Inserted Errors: 0", w.fx(() -> c.labelDramDetectError.getText()
                    + " " + c.labelDramInsertedError.getText()));
            // Stop, then the slider sets the size (1GB) for the next run
            w.fx(() -> { c.buttonDramStop.fire(); release(c.sliderDramAddr, 7); return null; });
            // After Stop, Insert error is disabled.
            assertEquals("1GB true", w.fx(() -> c.labelDramAddrVal.getText() + " " + c.buttonDramInsertErr.isDisabled()));
            // 0x40000000 = 1024×1024×1024 bytes, the 1GB on the label.
            assertEquals(0x40000000, (int) w.fx(() -> { dram.readDataSizeIndex(); return dram.getDataSize(); }));
        }
    }

    @Test
    void dramTabRunsTheTestOnDdr3AndDdr4() throws Exception {
        // 133.333 MHz reference, 8 transfers per clock, 64-bit: 8533.31 MBps
        dram("bts_ddr3.sof", "DDR3", "2GB", "133.333", "1066.667", "8533.31", "4266.66", false);
        // 150.0 MHz × 8 = 1200.0 MHz; × 8 bytes gives 9600.00 MBps, with Read half of that.
        dram("bts_ddr4.sof", "DDR4", "4GB", "150.0", "1200.0", "9600.00", "4800.00", true);
    }
}
