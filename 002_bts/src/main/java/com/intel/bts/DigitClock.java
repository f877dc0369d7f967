package com.intel.bts;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * This class displays a digital clock using several Text objects displayed on a
 * Pane. The transition is made using a Timeline object that "fade in" new time
 * digits and fades out the old digits.
 */
public class DigitClock extends Parent {

    /**
     * A pane is used to display all digits.
     */
    private final Pane pane = new Pane();
    /**
     * This font will be used to display digits and is stored as a constant
     * because it is used two times; one for the initial Text shapes and one for
     * the new Text objects used for the transition.
     */
    public final Font FONT = new Font("Arial Black", 20);
    
    /**
     * Each digit are stored on a Text object so we can replace values.
     */
    private Text[] digits = new Text[8];
    /**
     * New digits will be put there and will be used during the transition.
     */
    private Text[] newDigits = new Text[8];
    /**
     * Each digit is displayed on a Group holding its background shape and
     * its old and new Text objects.
     */
    private Group[] digitsGroup = new Group[8];
    /**
     * Positions of the numeric digits in "hh:mm:ss"; positions 2 and 5 hold
     * the dots.
     */
    private int[] numbers = {0, 1, 3, 4, 6, 7};
    /**
     * The transition animation between digits is made using a Timeline.
     */
    private Timeline animation;
    /**
     * the vertical distance to move old and new digits.
     */
    private final double FADE_DISTANCE = 25;
    /**
     * the resting vertical position of the displayed digits.
     */
    private final double LAYOUT_Y = -1;
    
    /**
     * Default constructor.
     */
    public DigitClock() {
        // digit configuration
        configureDigits();
        // dot configuration
        configureDots();
        // pane configuration
        configurePane();
        // adds views
        getChildren().addAll(pane);
    }

    /**
     * Configures digits by creating Text objects, setting colors for background
     * and for text.
     */
    private void configureDigits() {
        // Only the six numeric positions get a background and a second Text. Positions 2 and 5 are
        // filled by configureDots, and newDigits stays null there.
        for (int i : numbers) {
            digits[i] = new Text("0");
            digits[i].setFont(FONT);
            digits[i].setTextOrigin(VPos.TOP);
            // Old and new Text share the same x offset, so the swap does not shift sideways.
            digits[i].setLayoutX(3.6);
            digits[i].setLayoutY(LAYOUT_Y);


            newDigits[i] = new Text("0");
            newDigits[i].setFont(FONT);
            newDigits[i].setTextOrigin(VPos.TOP);
            newDigits[i].setLayoutX(3.6);
            // The new Text starts hidden at 24, which is LAYOUT_Y plus FADE_DISTANCE, so sliding
            // up by FADE_DISTANCE ends exactly at the resting -1. Over 500 ms the old Text moves
            // from -1 to -26 while fading out, and the new one moves from 24 to -1 while fading
            // in.
            newDigits[i].setLayoutY(24);
            newDigits[i].setOpacity(0);

            // Each digit gets its own rectangle, since a JavaFX node can belong to only one parent
            // Group.
            Rectangle background = createBackground(Color.web("#BBBBBB"), Color.web("#FFFFFF"));

            digits[i].setFill(Color.web("#0071C5"));
            newDigits[i].setFill(Color.web("#0071C5"));

            digitsGroup[i] = new Group(background, digits[i], newDigits[i]);
        }
    }

    /**
     * Configures hour dots and inter minutes dots with a text (":") and with a
     * background shape.
     */
    private void configureDots() {
        // Hour dot or inter minutes dot
        digits[2] = createDot(":");
        // Groups both dots and background so we can set a position to the
        // dot group
        digitsGroup[2] = new Group(createDotBackground(), digits[2]);
        // Hour dot or inter minutes dot
        digits[5] = createDot(":");
        // Groups both dots and background so we can set a position to the
        // dot group
        digitsGroup[5] = new Group(createDotBackground(), digits[5]);
    }

    /**
     * Creates a background rectangle with a transparent color fill.
     *
     * @return The new rectangle background.
     */
    private Rectangle createDotBackground() {
        // This rectangle only takes up space in the dot group; its fill and stroke are both
        // transparent.
        Rectangle background = new Rectangle(14, 24, Color.TRANSPARENT);
        background.setStroke(Color.TRANSPARENT);
        background.setStrokeWidth(2.0);
        return background;
    }

    /**
     * Creates a dot by creating and setting a Text object.
     *
     * @param string The dot character to display.
     * @return The new Text object.
     */
    private Text createDot(String string) {
        Text text = new Text(string);
        text.setFill(Color.web("#0071C5"));
        text.setFont(FONT);
        text.setTextOrigin(VPos.TOP);
        text.setLayoutX(1);
        text.setLayoutY(-4);
        return text;
    }

    /**
     * Creates a background clock rectangle with a stroke and a color fill.
     *
     * @param stroke The stroke color.
     * @param fill The background color.
     * @return The new rectangle background.
     */
    private Rectangle createBackground(Color stroke, Color fill) {
        Rectangle background = new Rectangle(20, 25, fill);
        background.setStroke(stroke);
        background.setStrokeWidth(2.0);
        // set an effect on background rectangle
        Light.Point light = new Light.Point(25, 30, 37, Color.WHITE);
        Lighting lighting = new Lighting(light);
        background.setEffect(lighting);
        // Caching lets JavaFX keep a rendered bitmap of the lit rectangle instead of redrawing the
        // effect.
        background.setCache(true);

        return background;
    }

    /**
     * Add views to the pane.
     */
    private void configurePane() {
        // move each digit at their correct position on the watch
        for (int i = 1; i < digitsGroup.length; i++) {
            // This needs every digitsGroup entry set, so configureDigits and configureDots must
            // run first. Each group is placed from the previous one: groups 3 and 6 follow a dot
            // and get 12 px, others 23 px. With group 0 at 0, this gives x = 0, 23, 46, 58, 81,
            // 104, 116, 139.
            double gap = (i == 3 || i == 6 ? 12.0 : 23.0);
            digitsGroup[i].setLayoutX(digitsGroup[i - 1].getLayoutX() + gap);
        }
        // add the array of group to the pane
        pane.getChildren().addAll(digitsGroup);
    }

    /**
     * Refresh all digits on the watch.
     *
     * @param time The new time.
     */
    public void refreshDigits(String time) {
        // check all digits to update
        for (int i = 0; i < digits.length; i++) {
            // search if the digit has to be updated
            String str = time.substring(i, i + 1);
            // time must be at least 8 characters long, and positions 2 and 5 must equal the
            // current ":" text. Those positions have no newDigits entry, so a change there fails
            // in effectReplace. Only changed positions are animated.
            String old = digits[i].getText();
            if (!old.equals(str)) {
                // Update the digit
                effectReplace(i, str);
            }
        }
    }

    /**
     * Performs an effect on each digit replacing old ones from new ones.
     * In a first move, the old digit fades out and slide to the top, at
     * the same time, the new digit slides to the middle of the clock
     * background and increase its opacity.
     *
     * @param i The display position.
     * @param str The new digit.
     */
    private void effectReplace(int i, String str) {
        // Change the text of the future digit
        newDigits[i].setText(str);
        // Timeline for the effect gestion
        animation = new Timeline();
        // 1st effect, old digit translation and disappearing
        // simultaneously new digit translation
        animation.getKeyFrames().addAll(new KeyFrame(Duration.ZERO,
                new KeyValue(digits[i].layoutYProperty(), digits[i].getLayoutY()),
                new KeyValue(digits[i].opacityProperty(), 1.0),
                
                new KeyValue(newDigits[i].layoutYProperty(), newDigits[i].getLayoutY()),
                new KeyValue(newDigits[i].opacityProperty(), 0)),
                
                new KeyFrame(Duration.millis(500),
                new KeyValue(digits[i].layoutYProperty(), digits[i].getLayoutY() - FADE_DISTANCE),
                new KeyValue(digits[i].opacityProperty(), 0),
                
                new KeyValue(newDigits[i].layoutYProperty(), newDigits[i].getLayoutY() - FADE_DISTANCE),
                new KeyValue(newDigits[i].opacityProperty(), 1.0)));

        // Lambda Expression method implement the EventHandler
        animation.setOnFinished((event) -> {
            // Set new value on old digit
            // to be able to use the same Text for future new values
            digits[i].setText(newDigits[i].getText());
            // Reset properties
            digits[i].setLayoutY(LAYOUT_Y);
            digits[i].setOpacity(1.0);
            newDigits[i].setOpacity(0);
            // The old Text now shows the new value at rest, and the new Text is back hidden at 24.
            // This position is then ready for its next change.
            newDigits[i].setLayoutY(24);
        });

        // starts the animation
        animation.play();
    }
}
