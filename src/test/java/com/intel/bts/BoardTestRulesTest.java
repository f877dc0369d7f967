package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.MathContext;

import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** The arithmetic and steps the transceiver and DRAM tabs rest on. */
class BoardTestRulesTest {

    @Test
    void berIsTheMeanOfTheChannelRates() throws Exception {
        try (BoardWindow w = BoardWindow.open("bts_mxp.sof", false)) {
            BtsViewController c = w.view.bvController;
            w.fx(() -> { c.buttonXcvrStart.fire(); c.buttonXcvrInsert.fire(); return null; });
            w.waitFor(() -> c.labelXcvrDetectError.getText().equals("Detected Errors: 4"), 10);
            w.fx(() -> { c.buttonXcvrStart.fire(); return null; });   // Stop: the labels keep the totals
            Thread.sleep(700);
            String[] shown = w.fx(() -> new String[] {c.labelXcvrBits.getText(), c.labelXcvrBitErrorRate.getText()});
            BigDecimal bits = new BigDecimal(shown[0].substring("Bits: ".length()));
            BigDecimal ber = new BigDecimal(shown[1].substring("Bit Error Rate (BER): ".length()));
            // one error on each of 4 channels, snapshotted one after another so their bit counts differ:
            // the mean of the rates is at least 4/bits, less the rounding of each rate to five digits,
            // and below twice 4/bits (a sum not divided by the locked count is four times it)
            BigDecimal fourOverBits = new BigDecimal(4).divide(bits, new MathContext(10));
            BigDecimal least = fourOverBits.subtract(fourOverBits.movePointLeft(4));
            assertTrue(ber.compareTo(least) >= 0 && ber.compareTo(fourOverBits.multiply(new BigDecimal(2))) < 0,
                    shown[1] + " vs 4/bits " + fourOverBits);
        }
    }

    @Test
    void dramSliderStepsSelectTheDataSizes() throws Exception {
        String[] labels = {"64K", "256K", "1M", "4M", "16M", "64M", "256M", "1GB", "2GB", "4GB"};
        long[] sizes = {0x10000L, 0x40000L, 0x100000L, 0x400000L, 0x1000000L, 0x4000000L, 0x10000000L,
                0x40000000L, 0x80000000L, 0xFFFFFFC0L};
        try (BoardWindow w = BoardWindow.open("bts_ddr4.sof", false)) {
            BtsViewController c = w.view.bvController;
            for (int step = 9; step >= 0; step--) {
                final int s = step;
                String shown = w.fx(() -> {
                    c.sliderDramAddr.setValue(s);
                    Event.fireEvent(c.sliderDramAddr, new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0,
                            MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false,
                            false, null));
                    w.view.ddr4.readDataSizeIndex();
                    return c.labelDramAddrVal.getText() + " " + Long.toHexString(w.view.ddr4.getDataSize() & 0xFFFFFFFFL);
                });
                assertEquals(labels[step] + " " + Long.toHexString(sizes[step]), shown);
            }
        }
    }
}
