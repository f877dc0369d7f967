/*
 * Builds and shows a JavaFX window that lists, for each transceiver channel, its PLL lock state,
 * pattern sync state and error count. The constructor reads the status bitmasks once from the
 * given Xcvr and turns each bit into a text row in tableContent. It hands those rows to
 * initComponents, which wraps them in Status objects for a four-column TableView. updateXcvrStatus
 * rebuilds the rows from fresh readings and puts them into the same table. Closing the window runs
 * winClose, which shuts down exec when it is set.
 */
package com.intel.bts;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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

public class XcvrStatus {

    private final Xcvr currentXcvr;
    private final int numOfChannel;
    /**
     * One row per channel with four text cells, in column order channel, PLL, pattern sync and
     * errors; updateXcvrStatus overwrites it in place.
     */
    private String [][] tableContent;
    private ScheduledThreadPoolExecutor exec;
    private static final int DELAY = 1000;
    /**
     * Last stage size seen by the resize listeners; both start at 0.
     */
    private double stageWidth, stageHeight;
    private final TableView<Status> tableViewStatus = new TableView<>();

    public XcvrStatus(Xcvr xcvr) {
        this.currentXcvr = xcvr;
        this.numOfChannel = xcvr.getNumOfChannel();
        final int pllLockStatus = xcvr.getPllStatus();
        final int ptnSyncStatus = xcvr.getPtnStatus();

        tableContent = new String[numOfChannel][4];
        for (int i = 0; i < numOfChannel; i++) {
            tableContent[i][0] = Integer.toString(i);
            // Bit i of the mask gives channel i's state, e.g. mask 5 (binary 101) with three
            // channels gives Locked, NOT Locked, Locked.
            tableContent[i][1] = (0 != (pllLockStatus & (1 << i))) ? "Locked" : "NOT Locked";
            tableContent[i][2] = (0 != (ptnSyncStatus & (1 << i))) ? "Synced" : "Not Synced";
            // errorsArray must hold at least numOfChannel entries, or this throws
            // ArrayIndexOutOfBoundsException.
            tableContent[i][3] = String.format("%s", xcvr.errorsArray[i]);
        }
        initComponents(tableContent, numOfChannel);
    }

    /**
     * Initialize the contents of the window.
     */
    public void initComponents(String [][] content, int size) {
        try {
            /**************** Show Xcvr PLL and Pattern Sync Status ****************/
            final Stage stage = new Stage();
            // Height allows 24 pixels per row plus 25 for the header, e.g. 4 channels give 4 * 24
            // + 25 = 121 pixels.
            final Scene scene = new Scene(new Group(), 370, size * 24 + 25);
            // The path resolves relative to this class's package. If the resource is missing,
            // getResource returns null, the exception lands in the catch below and the window is
            // never shown.
            scene.getStylesheets().add(getClass().getResource("css/ControlStyle.css").toExternalForm());

            final ObservableList<Status> data = FXCollections.observableArrayList();

            for (int i = 0; i < size; i++) {
                data.add(new Status(content[i][0], content[i][1], content[i][2], content[i][3]));
            }
            tableViewStatus.setPrefHeight(size * 24 + 25);
            tableViewStatus.setItems(data);

            // Define the columns
            TableColumn<Status, String> tableColumnChannel = new TableColumn<>("Channel");
            tableColumnChannel.setMinWidth(70);
            // PropertyValueFactory finds the Status getter by name, so "channel" maps to
            // getChannel; a misspelled name leaves the column's cells empty.
            tableColumnChannel.setCellValueFactory(
                    new PropertyValueFactory<>("channel"));

            TableColumn<Status, String> tableColumnPllLock = new TableColumn<>("PLL Lock Status");
            tableColumnPllLock.setMinWidth(110);
            tableColumnPllLock.setCellValueFactory(
                    new PropertyValueFactory<>("pllLock"));

            TableColumn<Status, String> tableColumnPtnSync = new TableColumn<>("Pattern Sync Status");
            tableColumnPtnSync.setMinWidth(130);
            tableColumnPtnSync.setCellValueFactory(
                    new PropertyValueFactory<>("ptnSync"));

            TableColumn<Status, String> tableColumnErrors = new TableColumn<>("Errors");
            tableColumnErrors.setMinWidth(60);
            tableColumnErrors.setCellValueFactory(
                    new PropertyValueFactory<>("errors"));

            tableViewStatus.setItems(data);
            tableViewStatus.getColumns().addAll(new TableColumn[]{tableColumnChannel,
                tableColumnPllLock, tableColumnPtnSync, tableColumnErrors});

            final AnchorPane anchorPane = new AnchorPane();
            anchorPane.getChildren().add(tableViewStatus);

            ((Group) scene.getRoot()).getChildren().addAll(anchorPane);

            stage.setScene(scene);
            stage.setTitle("PLL and Pattern Status");
            stage.sizeToScene();
            stage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
            stage.setMaximized(false);
            // Closing the window goes through winClose so that scheduled work is stopped.
            stage.setOnCloseRequest(event -> {
                winClose();
            });

            // Let the table follow the stage size
            stage.widthProperty().addListener((observable) -> {
                double newWidth = stage.getWidth();
                // Adds the stage's width change since the last event to the table's preferred
                // width, so widening the stage by 50 pixels widens the table by 50.
                tableViewStatus.setPrefWidth(newWidth - stageWidth + tableViewStatus.getPrefWidth());
                stageWidth = newWidth;
            });
            stage.heightProperty().addListener((observable) -> {
                double newHeight = stage.getHeight();
                // The first event, while the window is shown, only sets the baseline: the table
                // already has the scene's height.
                if (0 != stageHeight)
                    tableViewStatus.setPrefHeight(newHeight - stageHeight + tableViewStatus.getPrefHeight());
                stageHeight = newHeight;
            });

            stage.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    } // End initComponents()

    private void updateXcvrStatus() {

        // Prepare data for table view
        final ObservableList<Status> data = FXCollections.observableArrayList();
        // Builds a new list and replaces the table's items instead of editing the existing Status
        // rows.
        for(int i=0; i<numOfChannel; i++) {
            tableContent[i][0] = Integer.toString(i);
            // The status getters are called again for every channel, so each row reflects the mask
            // as it was when that row was read.
            tableContent[i][1] = (0 != (currentXcvr.getPllStatus() & (1 << i))) ? "Locked" : "NOT Locked";
            tableContent[i][2] = (0 != (currentXcvr.getPtnStatus() & (1 << i))) ? "Synced" : "Not Synced";
            tableContent[i][3] = String.format("%s", currentXcvr.errorsArray[i]);
            data.add(new Status(tableContent[i][0], tableContent[i][1], tableContent[i][2], tableContent[i][3]));
        }
        tableViewStatus.setItems(data);
    }
    
    private void winClose() {
        // Stop the scheduled task
        if(null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                // Waits at most 2 seconds for running tasks; on interrupt the error is logged, and
                // exec is still cleared afterwards.
                exec.awaitTermination(2000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }            
            exec = null;
        }
    }

    /**
     * One table row holding display strings; each field backs one column through the getter that
     * PropertyValueFactory looks up.
     */
    public class Status {

        private final SimpleStringProperty channel;
        private final SimpleStringProperty pllLock;
        private final SimpleStringProperty ptnSync;
        private final SimpleStringProperty errors;

        public Status( String chan, String pll, String ptn, String err) {
            this.channel = new SimpleStringProperty(chan);
            this.pllLock = new SimpleStringProperty(pll);
            this.ptnSync = new SimpleStringProperty(ptn);
            this.errors = new SimpleStringProperty(err);
        }

        public String getChannel() {
            return channel.get();
        }

        public void setChannel(String chan) {
            channel.set(chan);
        }

        public String getPllLock() {
            return pllLock.get();
        }

        public void setPllLock(String pll) {
            pllLock.set(pll);
        }

        public String getPtnSync() {
            return ptnSync.get();
        }

        public void setPtnSync(String ptn) {
            ptnSync.set(ptn);
        }

        public String getErrors() {
            return errors.get();
        }

        public void setErrors(String err) {
            errors.set(err);
        }
    }
}
