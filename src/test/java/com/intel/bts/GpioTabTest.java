/*
 * Opens the configuration design, which lands on tab 2, and checks the GPIO controls against
 * board.json. It checks the DIP switch sliders, the push-button pictures and the four LED
 * pictures, which are told apart by one pixel. It then drives the LED handlers directly and waits
 * for the pictures to change. A listener on LED1's image records whether any change happens off
 * the FX thread.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

class GpioTabTest {

    /** Which of the GPIO pictures (ledOff, ledOnG, pbDown, pbUp) a view shows, by its pixels. */
    private static String shown(ImageView view) {
        // This finds no image for a view with none and "?" when no reference matches.
        Image img = view.getImage();
        if (img == null)
            return "";
        for (String res : new String[] {"ledOff", "ledOnG", "pbDown", "pbUp"}) {
            // The references are loaded again on each call, and the first one whose pixel (12,12)
            // equals the view's pixel wins. The four pictures must differ at that pixel.
            Image ref = new Image(Gpio.class.getResourceAsStream("res/" + res + ".jpg"));
            if (ref.getPixelReader().getArgb(12, 12) == img.getPixelReader().getArgb(12, 12))
                return res;
        }
        return "?";
    }

    private static String leds(BtsViewController c) {
        return shown(c.imageViewLed0) + "," + shown(c.imageViewLed1) + "," + shown(c.imageViewLed2) + ","
                + shown(c.imageViewLed3);
    }

    @Test
    void gpioTabShowsSwitchesAndButtonsAndTogglesLeds() throws Exception {
        try (BoardWindow w = BoardWindow.open("bts_config.sof", false)) {
            BtsViewController c = w.view.bvController;
            assertEquals(2, (int) w.fx(() -> c.tabPaneMain.getSelectionModel().getSelectedIndex()));
            // board.json: DIP switches 0x5, push buttons 0xF (all released); LEDs start off
            w.waitFor(() -> c.sliderDip1.getValue() == 1 && shown(c.imageViewPB3).equals("pbUp")
                    && leds(c).equals("ledOff,ledOff,ledOff,ledOff"), 10);
            // 0x5 is binary 0101, so bits 0 and 2 set Dip1 and Dip3: read as Dip1 to Dip4 this
            // gives "1010".
            assertEquals("1010", w.fx(() -> "" + (int) c.sliderDip1.getValue() + (int) c.sliderDip2.getValue()
                    + (int) c.sliderDip3.getValue() + (int) c.sliderDip4.getValue()));
            assertEquals("pbUp pbUp pbUp pbUp", w.fx(() -> shown(c.imageViewPB0) + " " + shown(c.imageViewPB1)
                    + " " + shown(c.imageViewPB2) + " " + shown(c.imageViewPB3)));

            // the polls show the LEDs on the FX thread
            boolean[] offFx = {false};
            w.fx(() -> {
                // |= keeps the flag set once any change happens off the FX thread.
                c.imageViewLed1.imageProperty().addListener((o, was, now) -> offFx[0] |= !Platform.isFxApplicationThread());
                // The handler is called directly with a null event.
                c.imageViewLed1OnMouseClicked(null);
                return null;
            });
            w.waitFor(() -> leds(c).equals("ledOff,ledOnG,ledOff,ledOff"), 5);
            assertFalse(offFx[0], "LED image set off the FX thread");
            // A second click turns LED1 off, and LED2 turns on.
            w.fx(() -> { c.imageViewLed1OnMouseClicked(null); c.imageViewLed2OnMouseClicked(null); return null; });
            w.waitFor(() -> leds(c).equals("ledOff,ledOff,ledOnG,ledOff"), 5);
            w.fx(() -> { c.buttonLedAllOnAction(null); return null; });
            // Starting from only LED2 on, the expected pattern is each LED inverted.
            w.waitFor(() -> leds(c).equals("ledOnG,ledOnG,ledOff,ledOnG"), 5);
        }
    }
}
