/*
 * Backs the JTAG selector window: FXML injects the table, columns and buttons, initialize binds
 * each column to a UsbBlaster value, and the handlers forward Refresh, Select and double-click to
 * the JtagSelector stored in jtagSelector.
 */
package com.intel.bts;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

// controller object for JtagSelector.fxml
public class JtagSelectorController implements Initializable {

    @FXML
    public AnchorPane anchorPaneScene;

    @FXML
    public TableView<JtagSelector.UsbBlaster> tableViewUsbBlaster;

    @FXML
    private TableColumn<JtagSelector.UsbBlaster, String> tableColumnNumber;

    @FXML
    private TableColumn<JtagSelector.UsbBlaster, String> tableColumnName;

    @FXML
    private Button buttonRefresh;

    @FXML
    private Button buttonSelect;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // PropertyValueFactory looks the named property up by reflection, so these strings must
        // match UsbBlaster's getCableNumber and getCableName.
        tableColumnNumber.setCellValueFactory(new PropertyValueFactory<JtagSelector.UsbBlaster, String>("cableNumber"));
        tableColumnName.setCellValueFactory(new PropertyValueFactory<JtagSelector.UsbBlaster, String>("cableName"));
    }

    @FXML
    private void buttonRefreshOnAction(ActionEvent evt) {
        // change cursor to "WAIT"
        anchorPaneScene.setCursor(Cursor.WAIT);

        // Calls back into the selector, which rebuilds the table items from a fresh cable list.
        jtagSelector.refresh();

        // change cursor to "NORMAL"
        anchorPaneScene.setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void buttonSelectOnAction(ActionEvent evt) {
        jtagSelector.connect();
    }

    @FXML
    private void tableViewUsbBlasterOnMousePressed(MouseEvent evt) {
        // A single press only selects the row; a second click in the same sequence confirms it, as
        // Select does.
        if(evt.getClickCount() > 1){
            jtagSelector.connect();
        }
    }

    /**
     * Set by JtagSelector right after loading the FXML and null until then, so the handlers rely
     * on that assignment.
     */
    public JtagSelector jtagSelector;
}
