/*
 * Drives a power-monitoring window: each updatePowerData call reads the board temperatures, reads
 * the selected rail, pushes its averaged current into a scrolling canvas plot, optionally appends
 * a CSV row, and on every tenth call rebuilds the four-rail table. readPower leaves its results in
 * the shared voltage, current and powerw fields, so the selected rail is charted and logged before
 * the table loop overwrites them. Clicking a value cell picks a new rail and sets rail_change,
 * which makes the next updateCharts call reset the plot instead of adding a sample. The update
 * path posts its label, table and canvas changes through Platform.runLater.
 */
package com.intel.bts.pwr;

import com.intel.bts.AppMain;
import com.intel.bts.BtsView;
import com.intel.bts.MsgBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * FXML Controller class
 *
 */
public class PowerView implements Initializable {

    public BtsView bts;
    public Power power;
    public Stage stagePower;
    /**
     * Offset from the pointer to the window origin, captured on press and added back while
     * dragging.
     */
    public double dragX, dragY;
    public int max_plot_x = 0;
    public int max_plot_y = 0;
    /**
     * One averaged current sample per canvas column; index 0 is the newest and the last index the
     * oldest.
     */
    public int data[];
    /**
     * Milliamps per pixel; a value v is drawn at y = max_plot_y - v / scalar_val using integer
     * division.
     */
    public int scalar_val;
    /**
     * Copies of max_a and min_a that the red and yellow lines and the Max and Min labels use;
     * reset leaves them as they are until the next sample.
     */
    private int high_val = 0;
    private int low_val = 100;
    /**
     * Results of the last readPower call, overwritten for every rail read.
     */
    public double current;
    public double voltage;
    public double powerw;
    private int ave_len = 0;
    /**
     * Up to the 16 most recent raw current readings, newest at index 0, averaged into each plotted
     * sample.
     */
    private final int ave_a[] = new int[16];
    /**
     * Raw reading extremes since the last reset; a min_a of 0 counts as unset.
     */
    public int min_a, max_a;
    /**
     * Guards the averaging and min/max update inside updateCharts.
     */
    private final byte[] lock = new byte[0];
    /**
     * Number of updateCharts calls that reset instead of plotting; the rail-click handler sets it
     * to 1.
     */
    int rail_change = 0;
    /**
     * Number of further updates that may still scale the plot down; reset restores it to 5.
     */
    int correct_flag = 5;

    /**
     * Each scale is divided by the canvas height into scalar_buf, e.g. a 200 px canvas turns 10000
     * mA into 50 mA per pixel.
     */
    private final int currentScales[] = { 400, 600, 800, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 16000, 20000, 40000, 80000 }; // Units: mA
    private final int[] scalar_buf = new int[17];

    /**
     * Chosen by speed_changed from the combo box index and passed to power.setupChartUpdateThread.
     */
    private final int fastDelay = 500; // in ms
    private final int mediumDelay = 1000; // in ms
    private final int slowDelay = 2000; // in ms

    public PowerDriver powerDriver;

    /**
     * Table text per rail: name, voltage, current and power; updatePowerData fills only as many
     * rows as railArrays has.
     */
    private String[][] tableContent = new String[9][4];
    // Rail names
    private String[] railArrays = { "VCC", "0.9V", "3.3V", "1.8V" };
    /**
     * Nominal millivolts per rail, indexed like railArrays, used as the centre of the Vout range
     * checks.
     */
    private int[] stdVolts = { 800, 900, 3300, 1800 }; // Unit: mv
    /**
     * Index of the rail shown in the chart and written to the log.
     */
    private int playIndex = 0;
    private int vout = 0;
    private boolean logRecording = false;
    /**
     * Open only while logRecording is on; recordLog writes through it.
     */
    public PrintWriter printWriter;

    private final int TABLE_UPDATE_TIME = 10;
    /**
     * Starts at the limit so the first updatePowerData call fills the table at once.
     */
    private int tableUpdate = TABLE_UPDATE_TIME;

    @FXML
    public Button buttonMinimize;
    @FXML
    public Button buttonClose;
    @FXML
    public Label labelPowerRMS;
    @FXML
    public Label labelPowerMax;
    @FXML
    public Label labelPowerMin;
    @FXML
    public Label labelMaxVer;
    @FXML
    private Canvas canvas;
    @FXML
    private ComboBox<?> comboBoxSpeed;
    @FXML
    public Label labelContectionStatus;
    @FXML
    private TableView tableViewPowerData;
    @FXML
    private TableColumn tableColumnRail;
    @FXML
    private TableColumn tableColumnVoltage;
    @FXML
    private TableColumn tableColumnCurrent;
    @FXML
    private TableColumn tableColumnPower;
    @FXML
    public Button buttonCrtInfo;

    // Sensors
    @FXML
    private Label labelTempRemote1;
    @FXML
    private Label labelTempRemote2;
    @FXML
    private Label labelTempRemote3;
    @FXML
    private Label labelTempRemote4;
    @FXML
    private Label labelTempRemote5;
    @FXML
    private Label labelTempRemote6;
    @FXML
    private Label labelTempRemote7;
    @FXML
    private Label labelTempRemote8;
    @FXML
    private Label labelTempRemote9;


    // Changable charts
    @FXML
    private Label labelPowerChartTitle;
    @FXML
    private Label labelPowerScaleHigh;
    @FXML
    private Label labelPowerScaleMedium;

    @FXML
    private TextField textFieldVoutValue;

    @FXML
    private CheckBox checkboxDataRecord;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The plot size comes from the canvas, so data holds exactly one sample per pixel column.
        max_plot_x = (int) canvas.getWidth();
        data = new int[max_plot_x];
        max_plot_y = (int) canvas.getHeight();
        for (int i = 0; i < currentScales.length; i++) {
            scalar_buf[i] = currentScales[i] / max_plot_y;
        }

        // Index 12 is the 10000 mA scale, also restored by reset.
        scalar_val = scalar_buf[12];

        // Draws the empty grid before any sample arrives.
        paintComponent();

        // Initialize the power data table
        tableColumnRail.setCellValueFactory(new PropertyValueFactory<>("Rail"));
        tableColumnVoltage.setCellValueFactory(new PropertyValueFactory<>("Voltage"));
        tableColumnCurrent.setCellValueFactory(new PropertyValueFactory<>("Current"));
        tableColumnPower.setCellValueFactory(new PropertyValueFactory<>("Power"));

        // Only these three columns get the clicking cell factory, so clicking the rail name cell
        // does not change the rail.
        tableColumnVoltage.setCellFactory(new TaskCellFactory());
        tableColumnCurrent.setCellFactory(new TaskCellFactory());
        tableColumnPower.setCellFactory(new TaskCellFactory());

    }

    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- Power window minimize]");
        // The window is found from the clicked node, so the handler needs no stage field.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- Power window closing]");
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
        // The Power object is closed after the stage is closed.
        power.close();
    }

    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Adding the saved offset keeps the grabbed point under the pointer while the window
        // follows it.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        // Save the coordinates of the press
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    @FXML
    private void comboBoxSpeedOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- comboBoxSpeed On Action]");
        speed_changed();
    }

    /**
     * Accepts a new millivolt value only strictly inside ±7.5% of the selected rail's nominal,
     * e.g. 3052.5 to 3547.5 mV for the 3300 mV rail; anything else shows an error dialog.
     */
    @FXML
    private void textFieldVoutValueOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- textFieldVoutValue On Action]");

        double value = Double.parseDouble(textFieldVoutValue.getText());
        double stdVolt = stdVolts[playIndex]; // The voltage of current rail
        if (value >= stdVolt * 1.075 || value <= stdVolt * 0.925) {
            MsgBox.errDialog("Error", "New Voltage must be within \u00b17.5% of " + stdVolt + "mV.");
        } else {
            vout = (int) value;
            // Set one below the limit: the next update increments it to the limit without
            // refreshing, and the one after that rebuilds the table.
            tableUpdate = TABLE_UPDATE_TIME - 1;
        }
    }

    /**
     * Same check as pressing Enter in the text field but with a ±10% window, e.g. 2970 to 3630 mV
     * exclusive for the 3300 mV rail.
     */
    @FXML
    private void buttonSetOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- buttonSet On Action]");

        double value = Double.parseDouble(textFieldVoutValue.getText());
        double stdVolt = stdVolts[playIndex]; // The voltage of current rail

        if (value >= stdVolt * 1.1 || value <= stdVolt * 0.9) {
            MsgBox.errDialog("Error", "New Voltage must be within \u00b110% of " + stdVolt + "mV.");
        } else {
            vout = (int) value;
            tableUpdate = TABLE_UPDATE_TIME - 1;
        }
    }

    @FXML
    private void buttonResetOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- buttonReset On Action]");
        reset();
    }

    /**
     * Ticking opens a new CSV file under log/ named by the start time; unticking closes it.
     */
    @FXML
    private void checkboxDataRecordOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Power Event -- checkboxDataRecord On Action]");

        logRecording = checkboxDataRecord.isSelected();

        try {
            if (logRecording) {
                DateFormat dateFormat = new SimpleDateFormat("MMddHHmmss");
                String curDate = dateFormat.format(new Date());
                // Creates the log directory relative to the working directory; the result is
                // ignored, so an existing directory is not an error.
                new File("log/").mkdir();
                File file = new File("log/PWR" + curDate + ".csv");

                printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                // Column order matches the format string in recordLog.
                printWriter.println("Time,Rail,Voltage(mV),Current(mA),Power(mW)");
            } else {
                // logRecording is already false here, so recordLog writes nothing more; the pause
                // comes before the writer is closed and dropped.
                Thread.sleep(1000);
                printWriter.close();
                printWriter = null;
            }
        } catch (IOException | InterruptedException ex) {
            // If the file can't be opened, recording is switched off and the box is unticked
            // again.
            AppMain.myLogger.severe(ex.toString());
            logRecording = false;
            checkboxDataRecord.setSelected(false);
        }
    }

    /**
     * Redraws the whole chart: background, a 10 by 10 grid, the max and min lines and the data
     * curve, all offset by half a pixel for crisp one-pixel lines.
     */
    public void paintComponent() {

        final GraphicsContext g = canvas.getGraphicsContext2D();

        g.clearRect(0.5, 0.5, canvas.getWidth() + 0.5, canvas.getHeight() + 0.5);

        // fill background
        g.setFill(Color.rgb(20, 20, 20));
        g.fillRect(0.5, 0.5, max_plot_x + 0.5, max_plot_y + 0.5);

        // draw the grid.
        g.setStroke(Color.rgb(0, 100, 100));
        for (int i = 0; i < 10; i++) {
            // Grid spacing uses integer division, e.g. a 200 px height gives a line every 20 px.
            g.strokeLine(0.5, max_plot_y / 10 * i + 0.5, max_plot_x + 0.5, max_plot_y / 10 * i + 0.5);
            g.strokeLine(max_plot_x / 10 * i + 0.5, 0.5, max_plot_x / 10 * i + 0.5, max_plot_y + 0.5);
        }

        // draw the max value line
        g.setStroke(Color.rgb(255, 0, 0));
        // E.g. height 200, 50 mA per pixel and a 4000 mA maximum give a line at y = 200 - 80 =
        // 120.
        g.strokeLine(0.5, max_plot_y - high_val / scalar_val + 0.5, max_plot_x + 0.5, max_plot_y - high_val / scalar_val + 0.5);

        // draw the min value line
        g.setStroke(Color.rgb(255, 255, 0));
        g.strokeLine(0.5, max_plot_y - low_val / scalar_val + 0.5, max_plot_x + 0.5, max_plot_y - low_val / scalar_val + 0.5);

        // draw the power data curve
        g.setStroke(Color.rgb(0, 255, 0));
        // Walks from the oldest sample, so the oldest is drawn at the left and data[0] at the
        // right edge.
        int j = max_plot_x - 1;
        for (int i = 0; i < max_plot_x - 1; i++) {
            int start_y = max_plot_y - data[j--] / scalar_val;
            int end_y = max_plot_y - data[j] / scalar_val;
            // Zero or tiny values are held 2 px above the bottom edge so the curve stays visible;
            // values above full scale give negative y and leave the top.
            if (start_y >= max_plot_y - 2) {
                start_y = max_plot_y - 2;
            }
            if (end_y >= max_plot_y - 2) {
                end_y = max_plot_y - 2;
            }
            g.strokeLine(i + 0.5, start_y + 0.5, i + 0.5 + 1, end_y + 0.5);
        }

    }

    /**
     * Shares the object monitor with reset, so a reset never runs in the middle of an update.
     */
    public synchronized void updateCharts() {
        // The first call after a rail change only clears the plot, skipping both the sample and
        // the label refresh.
        if (rail_change > 0) {
            rail_change--;
            reset();
            return;
        }

        // A negative reading adds no sample, but the labels and canvas are still redrawn below.
        if (current >= 0) {
            // The table refresh after this call reads other rails into current, so the deferred
            // auto adjust uses this rail's value.
            final double current = this.current;
            //the current auto adjust
            Platform.runLater(() -> {
                // Above 85% of full scale, picks the smallest scale where the reading is below
                // 85%; e.g. at 50 mA per pixel on 200 px, 9000 mA exceeds 8500 and moves to 16000
                // mA (80 per pixel). If no scale fits, the scale stays.
                if (current > max_plot_y * scalar_val * 17 / 20) {
                    for (int i = 0; i < scalar_buf.length; i++) {
                        if (current < max_plot_y * scalar_buf[i] * 17 / 20) {
                            scalar_val = scalar_buf[i];
                            break;
                        }
                    }
                }

                // The decrement runs on each posted check, so scaling down is allowed on only the
                // first five checks after a reset. Below 15% it picks the largest scale where the
                // reading still exceeds 15%, else the smallest; e.g. 1000 mA on 10000 mA falls to
                // 6000 mA, whose 15% is 900.
                if ((0 < correct_flag--) && (current < max_plot_y * scalar_val * 3 / 20)) {
                    for (int i = scalar_buf.length - 1; i >= 0; i--) {
                        if (current > max_plot_y * scalar_buf[i] * 3 / 20 || i == 0) {
                            scalar_val = scalar_buf[i];
                            return;
                        }
                    }
                }
            });

            ave_a[0] = (int) current;

            //sampling after each reading
            for (int i = max_plot_x - 1; i > 0; i--) {
                data[i] = data[i - 1];
            }
            int ave = 0;
            //calculate average
            synchronized (lock) {
                // The window grows to 16 readings, so early samples average fewer, e.g. readings
                // 300, 600, 900 plot 600 on the third update.
                if (ave_len < 16) {
                    ave_len++;
                }
                for (int i = 0; i < ave_len; i++) {
                    ave += ave_a[i];
                }
                data[0] = ave / ave_len;
                // After the shift ave_a[0] still holds the newest reading, which the min and max
                // checks below use.
                for (int i = 15; i >= 1; i--) {
                    ave_a[i] = ave_a[i - 1];
                }
                //find the max and min  for each reading
                if (min_a > ave_a[0] || min_a == 0) {
                    min_a = ave_a[0];
                }
                if (max_a < ave_a[0]) {
                    max_a = ave_a[0];
                }

                high_val = max_a;
                low_val = min_a;
            }
        }

        Platform.runLater(() -> {
            labelPowerRMS.setText(Integer.toString(data[0]) + " mA");
            labelPowerMax.setText(Integer.toString(high_val) + " mA");
            labelPowerMin.setText(Integer.toString(low_val) + " mA");
            // Top label is full scale, scalar_val times height; the middle label is half of it.
            labelPowerScaleHigh.setText(scalar_val * max_plot_y + "mA");
            labelPowerScaleMedium.setText(scalar_val * max_plot_y / 2 + "mA");

            paintComponent();
        });

    }

    /**
     * Reads nine temperature channels, with sources depending on the board power version, then
     * posts them to the labels.
     */
    public synchronized void updateTemperature() {
        // Read temperature
        double remote1c = powerDriver.getMax6581Temp(7);
        double remote2c = powerDriver.getMax6581Temp(1);
        double remote3c = powerDriver.getMax6581Temp(2);
        double remote4c = powerDriver.getMax6581Temp(3);
        double remote5c = powerDriver.getMax6581Temp(4);
        double remote6c, remote7c, remote8c, remote9c;

        if (BtsView.boardPowerVer == 2) {
            remote6c = powerDriver.readLtm46xxTemp(1);
            remote7c = 0;
            remote8c = powerDriver.readLtm46xxTemp(3);
            remote9c = powerDriver.readLtc3888Temp();
        } else {
            remote6c = powerDriver.readEM2130Temp(0x42);
            remote7c = powerDriver.readEM2130Temp(0x4e);
            remote8c = powerDriver.readEM2130Temp(0x41);
            remote9c = powerDriver.readEd8401Temp();
        }

        Platform.runLater(() -> {
            // A reading of 150 or more leaves the label at its previous text.
            if (remote1c < 150) {
                labelTempRemote1.setText(String.format("%.1f \u00B0C", remote1c));
            }
            if (remote2c < 150) {
                labelTempRemote2.setText(String.format("%.1f \u00B0C", remote2c));
            }
            if (remote3c < 150) {
                labelTempRemote3.setText(String.format("%.1f \u00B0C", remote3c));
            }
            if (remote4c < 150) {
                labelTempRemote4.setText(String.format("%.1f \u00B0C", remote4c));
            }
            if (remote5c < 150) {
                labelTempRemote5.setText(String.format("%.1f \u00B0C", remote5c));
            }
            if (remote6c < 150) {
                labelTempRemote6.setText(String.format("%.1f \u00B0C", remote6c));
            }
            if (remote7c < 150) {
                labelTempRemote7.setText(String.format("%.1f \u00B0C", remote7c));
            }
            // On board version 2 this channel is fixed at 0 and shown as "--"; any reading of
            // exactly 0 does the same.
            if (Math.abs(remote7c) < 0.0001) {
                labelTempRemote7.setText(String.format("--"));
            }
            if (remote8c < 150) {
                labelTempRemote8.setText(String.format("%.1f \u00B0C", remote8c));
            }
            if (remote9c < 150) {
                labelTempRemote9.setText(String.format("%.1f \u00B0C", remote9c));
            }

        });

    }

    /**
     * Appends one CSV row with the wall-clock time and the rail's millivolts, milliamps and
     * milliwatts; a power of -1 is written as is.
     */
    private void recordLog(int rail, double voltage, double current, double power) {
        if (logRecording) {
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            String curTime = dateFormat.format(new Date());
            String rail_str = railArrays[rail];

            String record = String.format("%s,%s,%.3f,%.3f,%.3f", curTime, rail_str, voltage, current, power);
            printWriter.println(record);
        }
    }

    /**
     * Temperatures and the selected rail are read on every call; all four rails only when the
     * table counter reaches its limit.
     */
    public void updatePowerData() {

        updateTemperature();

        // Read the power data of the selected rail
        readPower(playIndex);
        updateCharts();
        recordLog(playIndex, voltage, current, powerw);

        if (tableUpdate >= TABLE_UPDATE_TIME) {
            tableUpdate = 0;

            ObservableList<PowerData> data = FXCollections.observableArrayList();

            for (int i = 0; i < railArrays.length; i++) {
                // Each call overwrites voltage, current and powerw, so after the loop they hold
                // the last rail's values.
                readPower(i);
                tableContent[i][0] = railArrays[i];

                // Voltage -- auto-changes to V or mV, 3 digit precision
                if (voltage <= 0) {
                    tableContent[i][1] = "--";
                } else {
                    if (voltage > 1000) {
                        // E.g. 3300 mV is shown as "3.300 V".
                        tableContent[i][1] = String.format("%.3f V", voltage / 1000);
                    } else {
                        tableContent[i][1] = String.format("%.3f mV", voltage);
                    }
                }

                // Current -- auto-changes to A or mA; non-positive values are shown as magnitude with "(neg)"
                if (i == 0 && powerDriver.currentLow) {
                    tableContent[i][2] = String.format("%.3f mA (<3A)", current);
                } else {
                    if (current <= 0) {
                        tableContent[i][2] = String.format("%.3f mA (neg)", Math.abs(current));
                    } else {
                        if (current > 1000) {
                            tableContent[i][2] = String.format("%.3f A", current / 1000);
                        } else {
                            tableContent[i][2] = String.format("%.3f mA", current);
                        }
                    }
                }

                // Power -- auto-changes to W or mW
                if (powerw <= 0) {
                    // readPower's -1 for a negative voltage or current is shown as "--".
                    tableContent[i][3] = "--";
                } else {
                    if (powerw > 1000) {
                        tableContent[i][3] = String.format("%.3f W", powerw / 1000);
                    } else {
                        // If power > 0
                        tableContent[i][3] = String.format("%.3f mW", powerw);
                    }
                }

                data.add(new PowerData(tableContent[i][0], tableContent[i][1], tableContent[i][2], tableContent[i][3]));
            }
            Platform.runLater(() -> {
                // The selected row index is kept across the item replacement.
                int idx = tableViewPowerData.getSelectionModel().getSelectedIndex();
                tableViewPowerData.setItems(data);
                tableViewPowerData.getSelectionModel().select(idx);
            });
        }

        // Incremented after the check on every call, so the table is rebuilt once every ten calls.
        tableUpdate++;

    }

    /**
     * Picks the driver read for the rail and board, then copies the driver's voltage and current
     * into the shared fields; rail 0 uses the ED8401 read whenever the chip ID matches, regardless
     * of board version.
     */
    public void readPower(int rail) {

        // rail: 0 ~ 3
        switch (rail) {

            case 0:
                if (bts.chipMfrID == 0x494e) {
                    powerDriver.readED8401();
                } else {
                    if (bts.boardPowerVer == 2) { // BPV2
                        powerDriver.readLtc3888();
                    } else {
                        powerDriver.readLtc3884(false);
                    }
                }
                break;

            case 2:
                if (bts.boardPowerVer == 2) { // BPV2
                    powerDriver.readINA219();
                } else {
                    powerDriver.readEM2130(rail);
                }
                break;

            default:
                if (bts.boardPowerVer == 2) { // BPV2
                    powerDriver.readLtm46xx(rail);
                } else {
                    powerDriver.readEM2130(rail);
                }
                break;
        }

        // Get data from PowerDriver
        voltage = powerDriver.getVoltage();
        current = powerDriver.getCurrent();

        // Power
        if (bts.boardPowerVer == 2 && rail == 2) { // BPV2 && 3.3V rail
            // On board version 2 the 3.3V rail takes the driver's own power figure.
            powerw = powerDriver.getPower();
        } else {
            // mV times mA over 1000 gives mW, e.g. 900 mV at 2000 mA gives 1800 mW; a negative
            // input gives -1.
            powerw = (voltage < 0 || current < 0) ? -1 : (voltage * current / 1000);
        }

    }

    /**
     * Clears the history, the averaging window and the extremes, and restores the 10000 mA scale
     * and the five scale-down checks.
     */
    public synchronized void reset() {
        // reset data; holds the updateCharts lock, so a Reset press waits for an update in progress
        for (int i = 0; i < max_plot_x; i++) {
            data[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            ave_a[i] = 0;
        }

        min_a = 0;
        max_a = 0;
        ave_len = 0;
        scalar_val = scalar_buf[12];
        correct_flag = 5;
    }

    /**
     * Index 0 is fast, 1 medium, and anything else, including no selection, slow.
     */
    public void speed_changed() {
        int delay;
        switch (comboBoxSpeed.getSelectionModel().getSelectedIndex()) {
            case 0:
                delay = fastDelay;
                break;
            case 1:
                delay = mediumDelay;
                break;
            default:
                delay = slowDelay;
                break;
        }
        power.setupChartUpdateThread(delay);
    }

    /**
     * Builds editable text cells whose click selects that row's rail for the chart.
     */
    private class TaskCellFactory implements Callback<TableColumn<Task, String>, TableCell<Task, String>> {

        @Override
        public TableCell<Task, String> call(TableColumn<Task, String> param) {
            final TextFieldTableCell<Task, String> cell = new TextFieldTableCell();
            cell.setOnMouseClicked((MouseEvent event) -> {
                int index = cell.getIndex();
                // Empty rows and the rail already selected are ignored; otherwise rail_change
                // makes the next updateCharts start a fresh plot.
                if (index != playIndex && !cell.isEmpty()) {
                    playIndex = index;
                    rail_change = 1;
                    labelPowerChartTitle.setText(railArrays[playIndex]);
                }
            });
            return cell;
        }

    }

    /**
     * One table row of preformatted text; the getter names must match the property names given in
     * initialize.
     */
    public class PowerData {

        private final SimpleStringProperty rail;
        private final SimpleStringProperty voltage;
        private final SimpleStringProperty current;
        private final SimpleStringProperty power;

        // Constructor
        public PowerData(String rai, String vol, String cur, String pwr) {
            this.rail = new SimpleStringProperty(rai);
            this.voltage = new SimpleStringProperty(vol);
            this.current = new SimpleStringProperty(cur);
            this.power = new SimpleStringProperty(pwr);
        }

        // Rail
        public String getRail() {
            return rail.get();
        }

        public void setRail(String rai) {
            rail.set(rai);
        }

        // Voltage
        public String getVoltage() {
            return voltage.get();
        }

        public void setVoltage(String vol) {
            voltage.set(vol);
        }

        // Current
        public String getCurrent() {
            return current.get();
        }

        public void setCurrent(String cur) {
            current.set(cur);
        }

        // Power
        public String getPower() {
            return power.get();
        }

        public void setPower(String pwr) {
            power.set(pwr);
        }

    }

}
