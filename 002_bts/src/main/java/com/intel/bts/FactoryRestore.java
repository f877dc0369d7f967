/*
 * A JavaFX controller for a restore confirmation window that has its own title bar and buttons.
 * Pressing on the title pane records where the pointer is relative to the window, and dragging
 * then moves the window by that same offset. Restore and Cancel both close the window after
 * setting doRestore, and the close button closes it without touching doRestore, so the flag stays
 * false unless Restore was clicked. The public text fields and doRestore can be read by whoever
 * holds the controller.
 */
package com.intel.bts;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class FactoryRestore implements Initializable {
    
	@Override
    public void initialize(URL url, ResourceBundle rb) {
    }
	
	
	@FXML
    private AnchorPane paneTitle;

    @FXML
    private Button buttonClose;

    @FXML
    private Button buttonMinimize;

    @FXML
    private Button buttonRestore;

    @FXML
    private Button buttonCancel;
    
    @FXML
    public TextField textfieldBoardName;

    @FXML
    public TextField textFieldBoardPN;

    @FXML
    public TextField textFieldSerialNumber;

    @FXML
    public TextField textFieldBoardRev;
    
    /**
     * Set only by the Restore and Cancel handlers, so closing the window any other way leaves it
     * false.
     */
    public  boolean doRestore = false;
    
    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
    	AppMain.myLogger.config("[Restore Event -- buttonClose clicked]");
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        stage.close();
    }
    
    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
    	AppMain.myLogger.config("[Restore Event -- buttonMinimize clicked]");
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }
    
    
    /**
     * Offset from the pointer to the window's top-left corner, captured on press and reused on
     * every drag event.
     */
    private double dragX,dragY;
    @FXML 
    private void paneTitleOnDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        // Adding the stored offset keeps the pointer at the same spot on the window, e.g. a window
        // at x=100 pressed at screen x=150 gives dragX=-50, and dragging to 400 puts the window at
        // 350.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }
    
    @FXML
    private void paneTitleOnPressed(MouseEvent event) {
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        // Must run before any drag event, since the drag handler relies on these offsets being
        // set.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }
    
    @FXML
    private void buttonRestoreOnAction(ActionEvent event) {
    	AppMain.myLogger.config("[Restore Event -- buttonRestore clicked]");
    	doRestore = true;
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        stage.close();
    }
    
    @FXML
    private void buttonCancelOnAction(ActionEvent event) {
    	AppMain.myLogger.config("[Restore Event -- buttonCancel clicked]");
    	doRestore = false;
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        stage.close();
    }
    
    
    
    
}
