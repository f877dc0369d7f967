/*
 * Shows a window that lists, for each channel of a transceiver, its index, type and data rate. The
 * constructor builds the table and starts a one-thread executor that calls updateDataRate every
 * second. That method reads the transceiver's xcvrType and freqArray off the FX thread, then swaps
 * a fresh item list into the table on the FX thread. Hiding the window re-enables the Data Rate
 * button and stops the executor through winClose.
 */
package com.intel.bts;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.Observable;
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
import javafx.stage.WindowEvent;

public class DataRate {
    public DataRate(Xcvr xcvr) {
        currentXcvr = xcvr;
        numOfChannel = xcvr.getNumOfChannel();
        // One row per channel with index, type and rate; the entries start as null, so the first
        // table drawn is blank until the first update.
        tableContent = new String[numOfChannel][3];

        initComponents(tableContent, numOfChannel);

        // start timer thread for fetching data
        exec = new ScheduledThreadPoolExecutor(1);
        class dataRateTask implements Runnable {
            @Override
            public void run() {
                // update status
                updateDataRate();
            }
        }

        // Single thread, first run immediately, then 1000 ms after each run ends. Runs never
        // overlap, and they happen off the FX thread, which then sets the table.
        exec.scheduleWithFixedDelay(new dataRateTask(), 0, DELAY, TimeUnit.MILLISECONDS);
    }

    public void initComponents(String [][] contents, int size) {
        try {
            stage = new Stage();

            // Height allows 24 pixels per row plus a header: 4 channels give a 121-pixel scene
            // and, below, a 123-pixel table.
            Scene scene = new Scene(new Group(), 310, size * 24 + 25);
            scene.getStylesheets().add(this.getClass().getResource("css/ControlStyle.css").toExternalForm());

           // Create Table
            final ObservableList<FreqOfChennel> data = FXCollections.observableArrayList();

            for (int i = 0; i < size; i ++) {
                // Rows wrap copies of the strings; later updates replace the whole item list
                // rather than editing these rows.
                data.add(new FreqOfChennel(contents[i][0], contents[i][1], contents[i][2]));
            }

            tableViewFreq.setPrefHeight(size * 24 + 27);
            tableViewFreq.setItems(data);

            final TableColumn<FreqOfChennel,String> tableColumnChannel = new TableColumn<>("Channel");
            tableColumnChannel.setMinWidth(70);
            // PropertyValueFactory finds getChannel, getType and getFreq from these names, so
            // renaming a getter blanks its column.
            tableColumnChannel.setCellValueFactory(new PropertyValueFactory<>("channel"));

            final TableColumn<FreqOfChennel,String> tableColumnType = new TableColumn<>("XCVR Type");
            tableColumnType.setMinWidth(110);
            tableColumnType.setCellValueFactory(new PropertyValueFactory<>("type"));

            final TableColumn<FreqOfChennel,String> tableColumnFreq = new TableColumn<>("Frequency");
            tableColumnFreq.setMinWidth(130);
            tableColumnFreq.setCellValueFactory(new PropertyValueFactory<>("freq"));

            tableViewFreq.setItems(data);
            tableViewFreq.getColumns().addAll(tableColumnChannel, tableColumnType, tableColumnFreq);

            final AnchorPane anchorPane = new AnchorPane();
            anchorPane.getChildren().add(tableViewFreq);

            ((Group) scene.getRoot()).getChildren().addAll(anchorPane);

            stage.setScene(scene);
            stage.setTitle("Data Rate");
            stage.sizeToScene();
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
            stage.setMaximized(false);
            // Runs on every hide of the stage, so the button is restored and the timer stopped
            // however the window closes.
            stage.setOnHiding((WindowEvent event) -> {
                // Enable buttonDataRate
                currentXcvr.bvController.buttonDataRate.setDisable(false);

                // stop dataRateTask
                winClose();
            });
            
            stage.widthProperty().addListener((Observable observable) -> {      
                double newWidth = stage.getWidth(); 
                // Resizes the table by the change in stage width, e.g. a stage widened from 320 to
                // 400 adds 80 to the table's preferred width.
                tableViewFreq.setPrefWidth(newWidth - stageWidth + tableViewFreq.getPrefWidth());
                stageWidth = newWidth;
            });
            stage.heightProperty().addListener((Observable observable) -> {
                double newHeight = stage.getHeight(); 
                // The first event, while the window is shown, only sets the baseline: the table
                // already has the scene's height.
                if (0 != stageHeight)
                    tableViewFreq.setPrefHeight(newHeight - stageHeight + tableViewFreq.getPrefHeight());
                stageHeight = newHeight;
            });
            stage.show();

            // Baselines are recorded after show, when the stage has its real size.
            stageWidth = stage.getWidth();
            stageHeight = stage.getHeight();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public, with public getters, so PropertyValueFactory can reach them by reflection; each
     * value is a property, so it can be changed after creation.
     */
    public class FreqOfChennel {
        public FreqOfChennel(String chan, String tp, String fq) {
            channel = new SimpleStringProperty(chan);
            type = new SimpleStringProperty(tp);
            freq = new SimpleStringProperty(fq);
        }

        public String getChannel() {
            return channel.get();
        }

        public void setChannel(String chan) {
            channel.set(chan);
        }

        public String getType() {
            return type.get();
        }

        public void setType(String tp) {
            type.set(tp);
        }

        public String getFreq() {
            return freq.get();
        }

        public void setFreq(String fq) {
            freq.set(fq);
        }

        private final SimpleStringProperty channel;
        private final SimpleStringProperty type;
        private final SimpleStringProperty freq;
    }

    private void updateDataRate() {
        ObservableList<FreqOfChennel> data = FXCollections.observableArrayList();

        for (int i = 0; i < numOfChannel; i ++) {
            // channel index
            tableContent[i][0] = Integer.toString(i);

            // only when transceiver types are known
            if (!currentXcvr.xcvrType.isEmpty()) {
                // update type and frequency
                tableContent[i][1] = currentXcvr.xcvrType.get(i);
                // Two decimals, e.g. 1250.5 becomes "1250.50 Mbps".
                tableContent[i][2] = String.format("%.2f Mbps", currentXcvr.freqArray[i]);
            }

            // store in list
            data.add(new FreqOfChennel(tableContent[i][0], tableContent[i][1], tableContent[i][2]));
        }

        // update table by refreshing the data, on the FX thread
        Platform.runLater(() -> {
            // The selected index is reapplied after the list swap so the user's selection survives
            // each refresh.
            int idx = tableViewFreq.getSelectionModel().getSelectedIndex();
            tableViewFreq.setItems(data);
            tableViewFreq.getSelectionModel().select(idx);
        });
    }

    /**
     * shutdown lets a running update finish, the wait lasts at most 2000 ms, and exec is then set
     * to null so a second call does nothing.
     */
    private void winClose() {
        if (null != exec && !exec.isShutdown()) {
            // stop the executor
            exec.shutdown();

            try {
                exec.awaitTermination(2000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }

            exec = null;
        }
    }

    {
        // Instance initializers run before the constructor body, so the table exists when the
        // constructor calls initComponents.
        tableViewFreq = new TableView<>();
    }

    //---------------------------------------------------
    // Xcvr object
    private final Xcvr currentXcvr;

    // number of channels
    private final int numOfChannel;

    // Freq string mapping
    private String tableContent[][];

    // status window/stage
    private Stage stage;

    // executor
    private ScheduledThreadPoolExecutor exec;
    /**
     * Gap in milliseconds between the end of one update and the start of the next.
     */
    private static final int DELAY = 1000;

    private double stageWidth;
    private double stageHeight;
    
    // table
    private final TableView<FreqOfChennel> tableViewFreq;
}
