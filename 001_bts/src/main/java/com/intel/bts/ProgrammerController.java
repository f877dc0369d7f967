/*
 * Controller for the undecorated programming window that Programmer loads from FXML. Programmer
 * then stores itself in the programmer field, and every action handler depends on that field. The
 * configure button passes the typed path to Programmer.programerAction. The pause button and a
 * window close request both cancel the running command through the shell that Programmer owns.
 * Choosing a device rewrites Programmer.deviceIndex. The title pane moves the window by a pointer
 * offset that is captured on press and applied on each drag.
 */
package com.intel.bts;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ProgrammerController implements Initializable{
    // Initialize once when source FXML is loaded.
    @FXML
    public  Button buttonPause;
    @FXML
    public  Button buttonConfigure;
    @FXML
    public  Label labelDevice;
    @FXML
    public  ComboBox comboBoxDevice;
    @FXML
    public  TextField textFieldFileName;
    @FXML
    public  ProgressBar progressBarConfigure;
    @FXML
    public  Label labelProgress;
    
    /**
     * Null until Programmer.initComponent assigns it right after the FXML load.
     */
    public Programmer programmer;
    private File file;
    // The mouse pointer position while dragging
    private double dragX;
    private double dragY;

    // For custom window
    @FXML
    private AnchorPane paneTitle;
    @FXML
    private Button buttonClose;
    @FXML
    private Button buttonMinimize;
    @FXML
    private Button buttonFileChooser;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void buttonConfigureOnAction(ActionEvent evt) {
        String filePath = textFieldFileName.getText();
        // Rejects only blank or all-space paths; programerAction checks later whether the file
        // exists.
        if ( null == filePath || filePath.trim().isEmpty()) {
            MsgBox.warnDialog("Warning", "Image file is not specified!");
            return;
        }
        programmer.programerAction(filePath);
    }

    @FXML
    private void buttonPauseOnAction(ActionEvent evt) {
        // Cancels the command through the shell shared with Programmer; nothing in this controller
        // resumes it afterwards.
        programmer.cmdShell.cancel();
    }

    public void windowClosing(WindowEvent evt) {
        programmer.cmdShell.cancel();
    }

    /**
     * Choose an image file
     * @param evt 
     */
    @FXML
    private void buttonFileChooserOnAction(ActionEvent evt) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Image File");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("All files", "*.*"),
            new FileChooser.ExtensionFilter("SRAM object file", "*.sof"),
            new FileChooser.ExtensionFilter("Programmer Object Files", "*.pof")
        );

        if ( file != null )
        {
            fileChooser.setInitialDirectory(file.getParentFile());
        }
        else
        {
            fileChooser.setInitialDirectory(new File("."));
        }

        // A cancelled dialog returns null, which clears the remembered file, so the next chooser
        // opens in the working folder again.
        file = fileChooser.showOpenDialog(null);
        if ( null != file ) {
            textFieldFileName.setText(file.getAbsolutePath());
        }
    }

    @FXML
    private void comboBoxDeviceOnAction(ActionEvent evt) {
        String deviceName = comboBoxDevice.getSelectionModel().getSelectedItem().toString();
        // Keeps the digits between '@' and '#', so "dev@2#x" gives 2. A name without that pattern
        // reaches Integer.decode unchanged and makes it throw.
        programmer.deviceIndex = Integer.decode(deviceName.replaceAll(".*\\@(\\d+)\\#.*", "$1"));
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Programmer window closing]");
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Programmer window minimize]");
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Stores the window position minus the pointer position. A window at x 100 grabbed at
        // pointer x 130 gives -30, so a drag to 200 places the window at 170 and keeps the grab
        // point under the pointer.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

}
