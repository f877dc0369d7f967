package com.intel.bts.pta;

import com.intel.bts.MsgBox;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 *
 * <p>Class name: ProductTestCfg</p>
 * <p>Description: configuration parameters of the product test suite</p>
 */
public class ProductTestCfg implements Initializable {

    private double dragX;
    private double dragY;
    /**
     * Default used until OK is pressed; OK replaces this list with the chosen pattern or all six.
     */
    public ArrayList<String> dataPatternArray = new ArrayList(Arrays.asList("prbs31")); //set default pattern
    /**
     * Default used until OK is pressed, all four boards as qtsItemIndex 4 says; OK replaces this
     * list with the chosen board or all four.
     */
    public ArrayList<String> qtsItemArray = new ArrayList(Arrays.asList("sfp", "qsfp", "sma", "sdi")); //set default test board
    public ArrayList<String> emifTypeArray = new ArrayList();
    public int dataPatternIndex = 0; //set default pattern
    /**
     * Index 4 is the combo entry that OK expands into all four boards.
     */
    public int qtsItemIndex = 4; //set default test board
    public int emifTypeIndex = 0; //set default EMIF type
    public int transceiverTestTime = 10000; //set default duration of transceiver test
    public int emifTestTime = 10000;    //set default duration of EMIF test
    public int emifTestTimes = 10;    //set default loops of EMIF test

    @FXML
    private Button buttonMinimize;
    @FXML
    private Button buttonClose;
    @FXML
    private ComboBox<String> comboBoxDataPattern;
    @FXML
    private ComboBox<String> comboBoxQts;
    @FXML
    private TextField textFieldXcvrDuration;
    @FXML
    private ComboBox<String> comboBoxEmifType;
    @FXML
    private TextField textFieldEmifDuration;
    @FXML
    private TextField textFieldTestTimes;
    @FXML
    public TextField textFieldSN;
    @FXML
    public ComboBox<String> comboBoxRevison;
    @FXML
    public ComboBox<String> comboBoxSilicon;
    @FXML
    private Button buttonOK;
    @FXML
    private Button buttonCancel;
    @FXML
    private AnchorPane paneTitle;

    /**
     * Close the stage to hide/close utility window
     *
     * @param event ActionEvent object
     * @param close true to close the stage, false to hide it
     */
    private void close(ActionEvent event, boolean close) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        if (close) {
            stage.close();
        } else {
            stage.hide();
        }
    }

    /**
     * Initiate utility window content
     *
     * @param url URL object
     * @param rb ResourceBundle object
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // FXMLLoader calls this during load, so values put into these public fields after loading
        // never reach the controls.
        comboBoxDataPattern.getSelectionModel().select(dataPatternIndex);
        comboBoxQts.getSelectionModel().select(qtsItemIndex);
        comboBoxEmifType.getSelectionModel().select(emifTypeIndex);
        textFieldXcvrDuration.setText(String.valueOf(transceiverTestTime));
        textFieldEmifDuration.setText(String.valueOf(emifTestTime));
        textFieldTestTimes.setText(String.valueOf(emifTestTimes));
    }

    /**
     * Minimize the stage
     *
     * @param event ActionEvent object
     */
    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    /**
     * Close the window
     *
     * @param event ActionEvent object
     */
    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        close(event, true);
    }

    /**
     * Save the settings
     *
     * @param event ActionEvent object
     */
    @FXML
    private void buttonOKOnAction(ActionEvent event) {
        // Non-numeric text shows an error before any index is stored, and the window stays open.
        try {
            transceiverTestTime = Integer.valueOf(textFieldXcvrDuration.getText());
            emifTestTime = Integer.valueOf(textFieldEmifDuration.getText());
            emifTestTimes = Integer.valueOf(textFieldTestTimes.getText());
        } catch (NumberFormatException ex) {
            MsgBox.errDialog("Error", "Please input numbers for the durations and test times.");
            return;
        }
        dataPatternIndex = comboBoxDataPattern.getSelectionModel().getSelectedIndex();
        qtsItemIndex = comboBoxQts.getSelectionModel().getSelectedIndex();
        emifTypeIndex = comboBoxEmifType.getSelectionModel().getSelectedIndex();
        // Entry 6 stands for every pattern and expands to the six names below.
        if (dataPatternIndex == 6) {
            dataPatternArray = new ArrayList(Arrays.asList("prbs31", "prbs23", "prbs15", "prbs7", "high_frequency", "low_frequency"));
        } else {
            // The item text is used as shown, with no lower-casing as is done for boards.
            dataPatternArray = new ArrayList(Arrays.asList(comboBoxDataPattern.getSelectionModel().getSelectedItem().toString()));
        }
        if (qtsItemIndex == 4) {
            qtsItemArray = new ArrayList(Arrays.asList("sfp", "qsfp", "sma", "sdi"));
        } else {
            // Lower-cased to match the board names used in the all-boards list above.
            qtsItemArray = new ArrayList(Arrays.asList(comboBoxQts.getSelectionModel().getSelectedItem().toString().toLowerCase()));
        }
        close(event, false);
    }

    /**
     * Hide window when click cancel button
     *
     * @param event ActionEvent object
     */
    @FXML
    private void buttonCancelOnAction(ActionEvent event) {
        close(event, false);
    }

    /**
     * Drag the window
     *
     * @param event Mouse event
     */
    @FXML
    private void paneTitleOnDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Adds back the offset taken on press, so the window keeps its place under the cursor.
        // Example: window x 100, press at 130 gives -30; dragging to 200 puts the window at 170.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    /**
     * Drag the window
     *
     * @param event Mouse event
     */
    @FXML
    private void paneTitleOnPressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }
}
