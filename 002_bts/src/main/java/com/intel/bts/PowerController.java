/*
 * Plots one selected power rail over time on a canvas and shows its latest current, voltage,
 * power, min/max and three temperatures. Each call to updateCharts reads the rail selected in
 * comboBoxRail through PowerDriver, smooths the current over up to 16 samples and pushes the
 * result into the data history. It then posts the label updates and a repaint to the JavaFX
 * thread. The plot scale is held in scalar_val as units per pixel. It is chosen from currentScales
 * either by the user through comboBoxScale or automatically by updateCharts, and reset puts it
 * back to the default. updateCharts, readPower and reset all synchronize on the controller, so a
 * read never overlaps a reset.
 */
package com.intel.bts;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class PowerController implements Initializable {
    public BtsView btsView;
    public PowerView powerView;
    public Stage stagePower;
    /**
     * Offset from the pointer to the window's top-left corner, recorded on press so that dragging
     * moves the window without a jump.
     */
    public double dragX, dragY;

    /**
     * Plot width and height in pixels, set once in initialize; the width is also the length of
     * data and the height is the vertical full scale.
     */
    public int max_plot_x = 0;
    public int max_plot_y = 0;
    /**
     * Smoothed current history with one entry per plot column; index 0 is the newest and is drawn
     * at the right edge.
     */
    public int data[];

    /* plotting range */
    public int scalar_val;
    /**
     * Latest max and min sample, drawn as the red and yellow lines; the starting 0 and 100 only
     * apply until the first update.
     */
    private int high_val = 0;
    private int low_val = 100;

    /**
     * Latest readings in mA, mV and mW; a value not above zero is painted as --.
     */
    public double current;
    public double voltage;
    public double power;

    /* moving average */
    private int ave_len = 0;
    /**
     * Last 16 raw current samples, with slot 0 holding the newest; the average covers only the
     * first ave_len slots.
     */
    private int ave_a[] = new int[16];
    /**
     * Lowest and highest raw sample since the last reset.
     */
    public int min_a, max_a;
    /**
     * Empty array used only as a monitor around the averaging and min/max update.
     */
    private byte lock[] = new byte[0];

    /* counter to skip data refresh when rail changes */
    int rail_change = 0;
    /* scalar valos autocorrection counter */
    int correct_flag = 5;

    /**
     * Full-scale value for each comboBoxScale index, in the units of the plotted current.
     */
    private final int currentScales[] = { 400, 600, 800, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 16000, 20000, 40000, 80000, 160000, 320000 };
    /**
     * Units per pixel for each entry of currentScales, found by integer division by max_plot_y.
     */
    private int scalar_buf[];

    /* Delay values in ms */
    private final int fastDelay = 100;
    private final int mediumDelay = 500;
    private final int slowDelay = 2000;

    /**
     * Source of every reading; used by readRail, updateCharts and readPower.
     */
    public PowerDriver powerDriver;

    @FXML public Button buttonMinimize, buttonClose;
    @FXML private Canvas canvas;
    @FXML public ComboBox<?> comboBoxRail, comboBoxScale;
    @FXML private ComboBox<?> comboBoxSpeed;
    @FXML public Label labelPowerRMS, labelPowerMax, labelPowerMin;
    @FXML public Label labelMaxVer;
    @FXML public Label labelFpgaCoreTemp, labelFpgaXcvrTemp, labelBoardTemp;
    @FXML public TextArea textAreaMessage;
    @FXML private Button buttonReset;


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The plot area is the canvas less 4 pixels each way, so a 404 x 204 canvas gives 400
        // columns and 200 rows.
        max_plot_x = (int) canvas.getWidth() - 4;
        data = new int[max_plot_x];
        max_plot_y = (int) canvas.getHeight() - 4;
        this.scalar_buf = new int[currentScales.length];
        for (int i = 0; i < currentScales.length; i++) {
            // Integer units per pixel for each scale: with max_plot_y = 200, 10000 gives 50 and
            // 400 gives 2.
            this.scalar_buf[i] = currentScales[i] / max_plot_y;
        }

        // Index 12 (10000) is the starting scale, the same one reset restores; scalar_val is the
        // divisor for every plotted value.
        this.scalar_val = this.scalar_buf[12];

        // Paints the empty grid once so the canvas is not blank before the first update.
        paintComponent();
    }

    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- Power window minimize]");
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- Power window closing]");
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();

        powerView.close();
    }

    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Adding the offset taken in paneTitleOnMousePressed keeps the same point of the title bar
        // under the pointer.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Window position minus pointer position, both in screen coordinates.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    @FXML
    private void comboBoxRailOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- comboBoxRail On Action]");
        // The next two updateCharts calls only reset the plot and skip reading, so the history and
        // min/max start fresh for the new rail.
        rail_change = 2;
    }

    @FXML
    private void comboBoxScaleOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- comboBoxScale On Action]");
        // Manual choice of scale; the auto-scaling in updateCharts may override it on a later
        // update.
        this.scale_changed();
    }

    @FXML
    private void comboBoxSpeedOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- comboBoxSpeed On Action]");
        this.speed_changed();
    }

    @FXML
    private void buttonResetOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- buttonReset On Action]");
        this.reset();
    }

    public void paintComponent()
    {
        GraphicsContext g = canvas.getGraphicsContext2D();

        g.clearRect(0.5, 0.5, canvas.getWidth() + 0.5, canvas.getHeight() + 0.5);

        g.setFill(Color.BLACK);
        // Black plot area; the 0.5 offsets here and below put one-pixel strokes on pixel centres.
        g.fillRect(0.5, 0.5, max_plot_x + 0.5, max_plot_y + 0.5);

        g.setStroke(Color.rgb(0, 100, 100));
        // Draws ten lines in each direction, starting at the edge at 0, at integer tenths of the
        // plot size; with 200 rows that is every 20 pixels.
        for (int i = 0; i < 10; i++) {
            g.strokeLine(0.5, max_plot_y / 10*i + 0.5, max_plot_x + 0.5, max_plot_y / 10*i + 0.5);
            g.strokeLine(max_plot_x / 10*i + 0.5, 0.5, max_plot_x / 10*i + 0.5, max_plot_y + 0.5);
        }

        g.setStroke(Color.rgb(255, 0, 0));
        // Max line at max_plot_y minus high_val / scalar_val: with 200 rows at 50 per pixel, a max
        // of 5000 sits 100 pixels up.
        g.strokeLine(0.5, max_plot_y - high_val / scalar_val + 0.5, max_plot_x + 0.5, max_plot_y - high_val / scalar_val + 0.5);

        g.setStroke(Color.rgb(255, 255, 0));
        // Min line, computed the same way from low_val.
        g.strokeLine(0.5, max_plot_y - low_val / scalar_val + 0.5, max_plot_x + 0.5, max_plot_y - low_val / scalar_val + 0.5);

        g.setStroke(Color.rgb(0, 255, 0));
        // Walks data from the oldest slot down, so column 0 shows the oldest sample and the last
        // segment ends at data[0] on the right.
        int j = max_plot_x - 1;
        for (int i = 0; i < max_plot_x -1; i++)
        {
            int start_y = max_plot_y - data[j--] / scalar_val;
            int end_y = max_plot_y - data[j] / scalar_val;
            // Values that would land within 2 pixels of the bottom are drawn 2 pixels above it, so
            // zeros and negative values stay inside the plot.
            if(start_y >= max_plot_y - 2) {
                start_y = max_plot_y - 2;
            }
            if(end_y >= max_plot_y - 2) {
                end_y = max_plot_y - 2;
            }
            // Each segment spans one pixel, from column i to i + 1.
            g.strokeLine(i + 0.5, start_y + 0.5, i + 0.5 +1, end_y + 0.5);
        }

        g.setFill(Color.rgb(0, 255, 0));
        g.setStroke(Color.rgb(0, 255, 0));
        // Power text appears only when both current and voltage are positive.
        if (current > 0) {
            g.strokeText(String.format("Current: %5.2fmA", current), 15.5, 15.5);
        } else {
            g.strokeText("Current: --", 15.5, 15.5);
        }

        g.setFill(Color.PINK);
        g.setStroke(Color.PINK);
        if (voltage > 0) {
            g.strokeText(String.format("Voltage: %5.2fmV", voltage), 155.5, 15.5);
        } else {
            g.strokeText("Voltage: --", 155.5, 15.5);
        }

        g.setFill(Color.MAGENTA);
        g.setStroke(Color.MAGENTA);
        if (voltage > 0 && current > 0) {
            g.strokeText(String.format("Power: %5.2fmW", power), 295.5, 15.5);
        } else {
            g.strokeText("Power: --", 295.5, 15.5);
        }
    }

    /**
     * Reads one rail and sets voltage, current and power from the reads updateCharts makes for it.
     */
    public synchronized void readPower(int rail_sel)
    {
        // readRail fills the driver's fields, which are then copied here; power keeps its previous
        // value unless both readings are positive.
        readRail(rail_sel);
        this.voltage = powerDriver.getVoltage();
        this.current = powerDriver.getCurrent();
        if (this.current > 0 && this.voltage > 0) {
            // mV times mA over 1000 gives mW: 1000 mV and 500 mA give 500.
            this.power = this.voltage * this.current / 1000;
        }
    }

    private void readRail(int rail_sel)
    {
        // Indexes 0 and 1 call readLtc3884 for the input or output side. Indexes 2 to 6 call
        // readEM2130, each at its own fixed address. Index 7 and up call readLtc2497 with channel
        // rail_sel - 7, so index 9 reads channel 2.
        switch (rail_sel)
        {
            case 0:
                powerDriver.readLtc3884(true);
                break;

            case 1:
                powerDriver.readLtc3884(false);
                break;

            case 2:
                powerDriver.setChipAddr(66);
                powerDriver.readEM2130();
                break;

            case 3:
                powerDriver.setChipAddr(74);
                powerDriver.readEM2130();
                break;

            case 4:
                powerDriver.setChipAddr(70);
                powerDriver.readEM2130();
                break;

            case 5:
                powerDriver.setChipAddr(67);
                powerDriver.readEM2130();
                break;

            case 6:
                powerDriver.setChipAddr(75);
                powerDriver.readEM2130();
                break;

            default:
                powerDriver.readLtc2497(rail_sel - 7);
                break;
        }
    }

    public synchronized void updateCharts()
    {
        // Each of the two updates after a rail change resets and returns without reading or
        // painting.
        if (this.rail_change > 0)
        {
            this.rail_change--;
            reset();
            return;
        }

        int rail_sel = this.comboBoxRail.getSelectionModel().getSelectedIndex();
        readRail(rail_sel);

        this.voltage = powerDriver.getVoltage();
        this.current = powerDriver.getCurrent();
        /* current is less than 0 is considered to be a read error, so use the last value */
        if (this.current < 0) {
            // A negative current is replaced by the last stored sample, truncated to int, and
            // ave_a[0] is left unchanged; otherwise the new sample is stored for averaging.
            this.current = ave_a[0];
        } else {
            ave_a[0] = (int) this.current;
        }

        // Power keeps its previous value when either reading is not positive.
        if (this.current > 0 && this.voltage > 0) {
            /* mV * mA / 1000 = mW */
            this.power = this.voltage * this.current / 1000;
        }

        // Scale changes touch comboBoxScale, so they run on the JavaFX thread and use this.current
        // as it stands when the task runs.
        Platform.runLater(() -> {
            // Grows the scale: above 85% of full scale, it picks the smallest scale whose 90%
            // exceeds the current. With 200 rows at 50 per pixel, 9000 is over 8500. For 10000,
            // 90% is 9000, which is not more than the current, so index 13 (16000) is chosen. If
            // no scale qualifies, the scale stays as it is.
            if (this.current > max_plot_y * this.scalar_val * 17 / 20) {
                for (int i = 0; i < this.scalar_buf.length; i++) {
                    if (this.current < max_plot_y * this.scalar_buf[i] * 9 / 10) {
                        this.comboBoxScale.getSelectionModel().select(i);
                        this.scalar_val = this.scalar_buf[i];
                        break;
                    }
                }
            }
            // Shrinks the scale, but only while correct_flag is still positive. That holds for the
            // five updates after a reset, because the flag is decremented on every pass. Below 5%
            // of full scale, it scans from the largest scale down and takes the first whose 5% is
            // below the current, or index 0. With 200 rows, 300 from 10000 picks index 7 (5000):
            // its 5% is 250, while 6000 gives 300, which is not less.
            if (0 < this.correct_flag-- && this.current < max_plot_y * this.scalar_val / 20) {
                for (int i = this.scalar_buf.length -1; i >= 0; i--) {
                    if ((this.current > (max_plot_y * this.scalar_buf[i] / 20)) || (i == 0)) {
                        this.comboBoxScale.getSelectionModel().select(i);
                        this.scalar_val = this.scalar_buf[i];
                        break;
                    }
                }
            }
        });

        // Shifts the history one slot toward the end, dropping the oldest, so that data[0] can
        // take the new average.
        for (int i = max_plot_x - 1; i > 0; i--)
        {
            this.data[i] = this.data[i - 1];
        }
        /* average */
        int ave = 0;

        synchronized (this.lock) {
            // ave_len counts the samples since reset, up to 16. After k updates, slots 0 to k-1
            // hold exactly those k samples, so values left from before a reset never enter an
            // average.
            if (this.ave_len < 16) {
                this.ave_len++;
            }
            for (int i = 0; i < this.ave_len; i++) {
                ave += this.ave_a[i];
            }
            // Integer mean of those samples: 100, 110 and 121 give 110.
            this.data[0] = ave / this.ave_len;

            for (int i = 15; i >= 1; i--) {
                // Moving the slots up keeps the last 16 samples; slot 0 still holds the newest
                // until the next update overwrites it.
                this.ave_a[i] = this.ave_a[i - 1];
            }
            // Min and max track the raw newest sample, not the average; a min_a of 0 counts as
            // unset, so a zero sample never becomes the minimum.
            if (this.min_a > this.ave_a[0] || this.min_a == 0) {
                this.min_a = this.ave_a[0];
            }
            if (this.max_a < this.ave_a[0]) {
                this.max_a = this.ave_a[0];
            }
            this.high_val = this.max_a;
            this.low_val = this.min_a;
        }

        // Temperatures are read on the calling thread; only the label text is set on the JavaFX
        // thread.
        int core_c = powerDriver.getFpgaCoreTemp();
        // Fahrenheit is 1.8 C + 32 truncated to int: 25 gives 77, and -1 gives 30.
        int core_f = (int) (1.8 * core_c + 32);
        int board_c = powerDriver.getBoardTemp();
        int board_f = (int) (1.8 * board_c + 32);
        int xcvr_c = powerDriver.getFpgaXcvrTemp();
        int xcvr_f = (int) (1.8 * xcvr_c + 32);

        Platform.runLater(() -> {
            // The RMS label shows the smoothed data[0]; the max and min labels show the raw
            // extremes.
            this.labelPowerRMS.setText(Integer.toString(this.data[0]));
            this.labelPowerMax.setText(Integer.toString(this.high_val));
            this.labelPowerMin.setText(Integer.toString(this.low_val));

            this.labelFpgaCoreTemp.setText("CORE:  " + Integer.toString(core_c) + " \u00B0C / " + Integer.toString(core_f) + " F");
            this.labelBoardTemp.setText("Board:  " + Integer.toString(board_c) + " \u00B0C / " + Integer.toString(board_f) + " F");
            this.labelFpgaXcvrTemp.setText("XCVR:  " + Integer.toString(xcvr_c) + " \u00B0C / " + Integer.toString(xcvr_f) + " F");

            // The repaint comes after the labels and also runs on the JavaFX thread, since it
            // draws on the canvas.
            paintComponent();
        });
    }

    /**
     * Clears the plot, min/max and averaging length, returns to the default scale and restarts the
     * five-update shrink window. The combo box change is posted because reset also runs from
     * updateCharts. It holds the same lock as updateCharts, so a Reset press waits for an update
     * in progress.
     */
    public synchronized void reset()
    {
        for (int i = 0; i < max_plot_x; i++) data[i] = 0;
        this.min_a = 0;
        this.max_a = 0;
        this.ave_len = 0;
        this.scalar_val = this.scalar_buf[12];
        Platform.runLater(() -> this.comboBoxScale.getSelectionModel().select(12));
        this.correct_flag = 5;
    }

    public void scale_changed()
    {
        // The selected index maps straight into scalar_buf, which has one entry per currentScales
        // value.
        int index = this.comboBoxScale.getSelectionModel().getSelectedIndex();
        this.scalar_val = this.scalar_buf[index];
    }

    public void speed_changed() {
        int delay = 0;
        // Index 0 picks 100 ms, index 1 picks 500 ms and any other index 2000 ms.
        switch (this.comboBoxSpeed.getSelectionModel().getSelectedIndex()) {
            case 0:
                delay = this.fastDelay;
                break;
            case 1:
                delay = this.mediumDelay;
                break;
            default:
                delay = this.slowDelay;
                break;
        }
        // Sets up the view's chart update thread again with the new period.
        this.powerView.setupChartUpdateThread(delay);
    }
}
