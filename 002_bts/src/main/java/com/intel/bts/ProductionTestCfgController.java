/*
 * Backs a borderless dialog that collects production-test settings: data pattern, test items, EMIF
 * type, durations, repeat count and, through public controls, serial number, revision and silicon.
 * The public fields hold the current choices, and initialize() copies them into the controls when
 * the FXML loads. OK parses the text fields and rebuilds the pattern and item lists before hiding
 * the window, so callers read the fields afterwards. Dragging the title pane moves the window.
 */
package com.intel.bts;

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

public class ProductionTestCfgController implements Initializable {

    /**
     * Offset from the mouse pointer to the window's top-left corner, set on press and applied
     * while dragging.
     */
    private double dragX, dragY;

    /**
     * Callers read these lists; OK replaces each with either the single selected entry or the full
     * set.
     */
    public ArrayList<String> dataPatternArray = new ArrayList<>(Arrays.asList("prbs31"));
    public ArrayList<String> qtsItemArray = new ArrayList<>(Arrays.asList("sfp", "qsfp", "sma", "sdi"));
    public ArrayList<String> emifTypeArray = new ArrayList<>();
    public int dataPatternIndex = 0;
    /**
     * Index 4 is the entry OK expands to all four items, which matches the initial qtsItemArray.
     */
    public int qtsItemIndex = 4;
    public int emifTypeIndex = 0;
    public int transceiverTestTime = 10000;
    public int emifTestTime = 10000;
    public int emifTestTimes = 10;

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
     * Both paths keep the controller and its fields; the flag only picks Stage.close() or
     * Stage.hide().
     */
    private void close(ActionEvent event, boolean close) {
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        if (close) {
            stage.close();
        } else {
            stage.hide();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        comboBoxDataPattern.getSelectionModel().select(dataPatternIndex);
        comboBoxQts.getSelectionModel().select(qtsItemIndex);
        comboBoxEmifType.getSelectionModel().select(emifTypeIndex);
        textFieldXcvrDuration.setText(String.valueOf(transceiverTestTime));
        textFieldEmifDuration.setText(String.valueOf(emifTestTime));
        textFieldTestTimes.setText(String.valueOf(emifTestTimes));
    }    

    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        close(event, true);
    }

    @FXML
    private void buttonOKOnAction(ActionEvent event) {
        // A non-numeric or empty field shows an error before any index is taken, and the dialog
        // stays open.
        try {
            // The values are assigned one at a time, so if the second or third text fails to
            // parse, the earlier fields keep their new values.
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

        // Index 6 stands for every pattern and expands to the six named ones.
        if (6 == dataPatternIndex) {
            dataPatternArray = new ArrayList<>(Arrays.asList("prbs31", "prbs23", "prbs15", "prbs7", "high_frequency", "low_frequency"));
        } else {
            dataPatternArray = new ArrayList<>(Arrays.asList(comboBoxDataPattern.getSelectionModel().getSelectedItem().toString()));
        }

        if (4 == qtsItemIndex) {
            qtsItemArray = new ArrayList<>(Arrays.asList("sfp", "qsfp", "sma", "sdi"));
        } else {
            // The item text is lowercased to match the list entries, so a displayed "QSFP" becomes
            // "qsfp".
            qtsItemArray = new ArrayList<>(Arrays.asList(comboBoxQts.getSelectionModel().getSelectedItem().toString().toLowerCase()));
        }

        // Hiding instead of closing leaves the parsed values in place for the caller.
        close(event, false);
    }

    @FXML
    private void buttonCancelOnAction(ActionEvent event) {
        close(event, false);
    }

    @FXML
    private void paneTitleOnDragged(MouseEvent event) { 
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnPressed(MouseEvent event) { 
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        // Example: with the window at x=100 and the pointer at 150, dragX is -50; dragging the
        // pointer to 300 then puts the window at 250.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }
    
}
