package com.intel.bts;

import java.io.IOException;
import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * objective : provide GUI to user for selection of JTAG cable
 *             provide getter to read selected JTAG cable
 */
public class JtagSelector {
    // constructor
    public JtagSelector(ClientApp capp) {
        clientApp = capp;

        try {
            // This throws when the client is not connected. In that case the selection stays ""
            // and no window is shown.
            jtagSelectorLib = new JtagSelectorLib(clientApp);
            jtagCableArray = jtagSelectorLib.listJtagCables();

            // more than one cable detected, let the user select one
            if (1 < jtagCableArray.size()) {
                // initComponents blocks in showAndWait until the window closes, so the choice is
                // set when the constructor returns. With zero cables the selection stays "".
                initComponents(jtagCableArray);
                // exactly one cable detected, select it
            } else if (1 == jtagCableArray.size()) {
                mainJtagCable = jtagCableArray.get(0);
            }
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    // get main JTAG cable name
    public String getMainJtagCableName() {
        // Empty string when no cable was found or chosen.
        return mainJtagCable;
    }

    // refresh the list
    public void refresh() {
        clientApp.refreshConnections();

        // The connection is refreshed first so that the list shows the cables present now.
        // Numbering restarts at 1.
        jtagCableArray = jtagSelectorLib.listJtagCables();
        ObservableList<UsbBlaster> data = FXCollections.observableArrayList();
        for (int i = 0; i < jtagCableArray.size(); i++) {
            data.add(new UsbBlaster(Integer.toString(i + 1), jtagCableArray.get(i)));
        }
        controller.tableViewUsbBlaster.setItems(data);
    }

    // connect to selected cable 
    public void connect() {
        if (null != controller.tableViewUsbBlaster.getSelectionModel().getSelectedItem()) {
            mainJtagCable = controller.tableViewUsbBlaster.getSelectionModel().getSelectedItem().getCableName();
        } else if (null != controller.tableViewUsbBlaster.getFocusModel().getFocusedItem()) {
            // With no selected row, the focused row is used.
            mainJtagCable = controller.tableViewUsbBlaster.getFocusModel().getFocusedItem().getCableName();
        } else {
            // Neither: nothing to take, so Select leaves the window open for a choice.
            return;
        }
        // Stage.close() does not fire the close-request handler, so connect() runs only once here.
        stage.close();
    }

    // init GUI
    public void initComponents(ArrayList<String> cableNames) {
        try {
            stage = new Stage();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("JtagSelector.fxml"));
            Parent root = fxmlLoader.load();
            // Sized for the rows: 24 px each plus 95, so 3 cables give a height of 167.
            Scene scene = new Scene(root, 402, (24 * cableNames.size() + 95));
            controller = fxmlLoader.getController();
            // This back reference lets the controller's handlers call refresh() and connect().
            controller.jtagSelector = this;

            // table view
            ObservableList<UsbBlaster> data = FXCollections.observableArrayList();
            for (int i = 0; i < cableNames.size(); i++) {
                data.add(new UsbBlaster(Integer.toString(i + 1), cableNames.get(i)));
            }
            controller.tableViewUsbBlaster.setPrefHeight(24 * cableNames.size() + 26);
            controller.tableViewUsbBlaster.setItems(data);

            stage.setScene(scene);
            stage.setTitle("JTAG Cable Selector");
            stage.getIcons().add(new Image(getClass().getResourceAsStream("res/Quartus_prime_small_icon.png")));

            // close event handler
            stage.setOnCloseRequest(event -> {
                // Closing with the title bar also takes the selected or focused cable.
                connect();
            });
            stage.showAndWait();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // class for USB BlasterII properties
    public class UsbBlaster {
        /**
         * The field names must stay "cableNumber" and "cableName" to match the
         * PropertyValueFactory strings in the controller.
         */
        private final SimpleStringProperty cableNumber;
        private final SimpleStringProperty cableName;

        public UsbBlaster(String number, String name) {
            this.cableNumber = new SimpleStringProperty(number);
            this.cableName = new SimpleStringProperty(name);
        }

        // getter - cableNumber
        public String getCableNumber() {
            return cableNumber.get();
        }

        // setter - cableNumber
        public void setCableNumber(String number) {
            cableNumber.set(number);
        }

        // getter - cableName
        public String getCableName() {
            return cableName.get();
        }

        // setter - cableName
        public void setCableName(String name) {
            cableName.set(name);
        }
    }
    
    private String mainJtagCable = "";                  // main JTAG cable
    private ArrayList<String> jtagCableArray;           // JTAG cable ArrayList
    private JtagSelectorLib jtagSelectorLib;            // library
    private final ClientApp clientApp;                  // ClientApp
    private JtagSelectorController controller;          // GUI controller
    private Stage stage;                                // GUI stage
}
