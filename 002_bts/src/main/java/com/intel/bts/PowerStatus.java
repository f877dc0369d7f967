/*
 * Opens an always-on-top JavaFX window with one table row per rail and refreshes each rail's
 * voltage, current and power every 500 ms. The constructor copies rail names from the controller's
 * combo box into tableContent, builds the window, then starts a one-thread executor. That
 * executor's task calls controller.readPower for each rail and reads the controller's voltage,
 * current and power fields. Each pass builds a new list of Status rows and hands it to the FX
 * thread. Closing the window stops the executor and returns the combo box, its selection and
 * powerView.keepGoing to the controller.
 */
package com.intel.bts;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class PowerStatus {

    public Stage stage;
    private final PowerController controller;
    private final int numOfRails;
    /**
     * One row per rail: column 0 holds the rail name, and columns 1 to 3 hold the last formatted
     * voltage, current and power. These three stay null until the first poll.
     */
    private String[][] tableContent;
    private ScheduledThreadPoolExecutor exec;
    /**
     * Pause in milliseconds between the end of one poll and the start of the next.
     */
    private static final int DELAY = 500;
    /**
     * Stage size the resize listeners last saw, used to turn each new size into a change; 0 means
     * no baseline yet.
     */
    private double stageWidth, stageHeight;
    private final TableView<Status> tableViewStatus = new TableView<>();

    public PowerStatus(PowerController ctrl) {
        controller = ctrl;
        ctrl.comboBoxRail.getItems().size();
        // The last combo box item gets no row: 5 items give 4 rails, rows 0 to 3. An empty combo
        // box would make the array size -1, and construction would throw.
        numOfRails = ctrl.comboBoxRail.getItems().size() - 1;
        tableContent = new String[numOfRails][4];
        for (int i = 0; i < numOfRails; ++i) {
            tableContent[i][0] = ctrl.comboBoxRail.getItems().get(i).toString();
        }
        // Must run on the JavaFX thread, since it creates a Stage. Exceptions inside it are only
        // printed, so polling still starts if the window failed to build.
        initComponents(tableContent, numOfRails);

        exec = new ScheduledThreadPoolExecutor(1);
        class PowerStatusTask implements Runnable {
            @Override
            @SuppressWarnings("synthetic-access")
            public void run() {
                updatePowerStatus();
            }
        }
        // Fixed delay, not fixed rate: a slow pass over all rails pushes the next pass later
        // instead of overlapping it. The single thread keeps readPower calls sequential.
        exec.scheduleWithFixedDelay(new PowerStatusTask(), 0, DELAY, TimeUnit.MILLISECONDS);
    }

    public void initComponents(String[][] content, int size) {
        try {
            // create a Stage with specified width and Height
            stage = new Stage();
            // Height grows with the rail count: 4 rails give 4 * 27 + 25 = 133 px, a little more
            // than the table's 4 * 24 + 25 = 121 px.
            Scene scene = new Scene(new Group(), 420, size * 27 + 25);

            ObservableList<Status> data = FXCollections.observableArrayList();
            for (int i = 0; i < size; ++i) {
                data.add(new Status(content[i][0], content[i][1], content[i][2], content[i][3]));
            }
            // create TableViewStatus
            tableViewStatus.setPrefHeight(size * 24 + 25);
            // As wide as the scene; the size listeners below add the stage's later changes.
            tableViewStatus.setPrefWidth(420);
            // add dataset to tableViewStatus
            tableViewStatus.setItems(data);
            tableViewStatus.setStyle("-fx-font-size:13");

            //Row Name Column
            TableColumn<Status, String> tableColumnName = new TableColumn<>("Rail");
            tableColumnName.setMinWidth(90);
            // PropertyValueFactory finds each value by name, here through Status.getRailName; the
            // voltage, current and power columns work the same way.
            tableColumnName.setCellValueFactory(new PropertyValueFactory<>("railName"));

            //Voltage Column
            TableColumn<Status, String> tableColumnVoltage = new TableColumn<>("Voltage(mV)");
            tableColumnVoltage.setMinWidth(110);
            tableColumnVoltage.setStyle("-fx-alignment: CENTER-RIGHT");
            tableColumnVoltage.setCellValueFactory(new PropertyValueFactory<>("voltage"));

            TableColumn<Status, String> tableColumnCurrent = new TableColumn<>("Current(mA)");
            tableColumnCurrent.setMinWidth(110);
            tableColumnCurrent.setStyle("-fx-alignment: CENTER-RIGHT");
            tableColumnCurrent.setCellValueFactory(new PropertyValueFactory<>("current"));

            //Power Column
            TableColumn<Status, String> tableColumnPower = new TableColumn<>("Power(mW)");
            tableColumnPower.setMinWidth(110);
            tableColumnPower.setStyle("-fx-alignment: CENTER-RIGHT");
            tableColumnPower.setCellValueFactory(new PropertyValueFactory<>("power"));

            // add dataset to tableViewStatus
            tableViewStatus.setItems(data);
            // add TableColumns to the tableViewStatus
            tableViewStatus.getColumns().addAll(tableColumnName, tableColumnVoltage,
                    tableColumnCurrent, tableColumnPower);

            AnchorPane anchorPane = new AnchorPane();
            anchorPane.getChildren().add(tableViewStatus);
            // add the JavaFX scene to the stage
            ((Group) scene.getRoot()).getChildren().addAll(anchorPane);
            stage.setScene(scene);
            // set Stage title
            stage.setTitle("Power Status");
            stage.sizeToScene();
            // Class.getResourceAsStream resolves this relative path against this class's package.
            stage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
            stage.setMaximized(false);
            stage.setAlwaysOnTop(true);

            stage.setOnCloseRequest(evt -> {
                winClose();
            });

            stage.widthProperty().addListener(listener -> {
                double newWidth = stage.getWidth();
                // The table changes by the same amount as the stage: widening the stage by 50 px
                // widens the table by 50 px. The first size, while show() runs, is only the
                // baseline.
                if (stageWidth != 0) {
                    tableViewStatus.setPrefWidth(newWidth - stageWidth + tableViewStatus.getPrefWidth());
                }
                stageWidth = newWidth;
            });

            stage.heightProperty().addListener(listener -> {
                double newHeight = stage.getHeight();
                if (stageHeight != 0) {
                    // Same delta rule as the width listener above.
                    tableViewStatus.setPrefHeight(newHeight - stageHeight + tableViewStatus.getPrefHeight());
                }
                stageHeight = newHeight;
            });

            stage.show();
            
            // Takes the size show() settled on as the baseline, so the first user resize is
            // measured from it.
            stageWidth = stage.getWidth();
            stageHeight = stage.getHeight();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row model for the table. It has no ...Property() methods, so the columns read plain getter
     * values. New readings reach the screen as new Status objects in a new list, not through the
     * setters.
     */
    public class Status {

        private final SimpleStringProperty railName;
        private final SimpleStringProperty voltage;
        private final SimpleStringProperty current;
        private final SimpleStringProperty power;

        public Status(String rail, String vol, String cur, String pwr) {
            railName = new SimpleStringProperty(rail);
            voltage = new SimpleStringProperty(vol);
            current = new SimpleStringProperty(cur);
            power = new SimpleStringProperty(pwr);
        }

        public String getRailName() {
            return railName.get();
        }

        public void setRailName(String rail) {
            railName.set(rail);
        }

        public String getVoltage() {
            return voltage.get();
        }

        public void setVoltage(String vol) {
            voltage.set(vol);
        }

        public String getCurrent() {
            return current.get();
        }

        public void setCurrent(String cur) {
            current.set(cur);
        }

        public String getPower() {
            return power.get();
        }

        public void setPower(String pwr) {
            power.set(pwr);
        }
    }

    private void updatePowerStatus() {
        ObservableList<Status> data = FXCollections.observableArrayList();
        for (int i = 0; i < numOfRails; ++i) {
            // readPower(i) must come before the voltage, current and power fields are read, since
            // they are taken as its result. This runs on the executor thread, not the FX thread.
            controller.readPower(i);
            // Four decimals: 1.2 becomes "1.2000".
            tableContent[i][1] = String.format("%.4f", controller.voltage);
            tableContent[i][2] = String.format("%.4f", controller.current);
            tableContent[i][3] = String.format("%.4f", controller.power);
            data.add(new Status(tableContent[i][0], tableContent[i][1], tableContent[i][2], tableContent[i][3]));
        }
        // setItems installs a new list, so the selected index is saved first and selected again to
        // keep the selection across refreshes. The table is changed on the FX thread.
        Platform.runLater(() -> {
            int idx = tableViewStatus.getSelectionModel().getSelectedIndex();
            tableViewStatus.setItems(data);
            tableViewStatus.getSelectionModel().select(idx);
        });
    }

    private void winClose() {
        if (null != exec && !exec.isShutdown()) {
            // shutdown lets a running poll finish but starts no new one. The wait is capped at
            // 1000 ms, and exec is then nulled, so a second close skips this block.
            exec.shutdown();
            try {
                exec.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        // Runs on the FX thread as the close handler and hands rail selection back to the
        // controller.
        controller.comboBoxRail.setDisable(false);
        controller.comboBoxRail.getSelectionModel().select(0);
        controller.powerView.keepGoing = true;
    }
}
