/*
 * Drives the clock configuration window. Its handlers send the on-screen frequencies and switches
 * to the Si5338 object that comboBoxSilicon picks from clockView.si5338Array, or to the single
 * clockView.si5341, and then read the device state back into the controls. Default, Read and Set
 * run their device work in a Task on a new thread. On that thread, updateSi5338 or updateSi5341
 * reads the part and passes the widget updates to Platform.runLater. Import, enable, spread and
 * silicon-selection handlers run on the FX thread. clockView and stageClock must be assigned
 * before any handler fires.
 */
package com.intel.bts;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class ClockController implements Initializable {

    public BtsView btsView;
    /**
     * Holds the device objects. It is assigned through setClkView, and buttonCloseOnAction closes
     * it together with the window.
     */
    public ClockView clockView;
    
    /**
     * Window whose scene cursor the device handlers switch to WAIT and back. Every device handler
     * dereferences it, so the code that opens the window has to assign it.
     */
    public Stage stageClock;
    
    @FXML
    public AnchorPane paneTitle;
    @FXML
    public TextArea textAreaMessage;
    @FXML
    public Button buttonMini;
    @FXML
    public Button buttonClose;
    @FXML
    public TextField textFieldCLK0;
    /**
     * Private, unlike its siblings. That does not matter here, because only direct references use
     * it, while the reflection in enableClockSetting looks up public fields only.
     */
    @FXML
    private TextField textFieldCLK1;
    @FXML
    public TextField textFieldCLK2;
    @FXML
    public TextField textFieldCLK3;
    @FXML
    public Button buttonDefault0;
    @FXML
    public Button buttonRead0;
    @FXML
    public Button buttonImport0;
    @FXML
    public CheckBox checkBoxDiableCLK0;
    @FXML
    public CheckBox checkBoxDiableCLK1;
    @FXML
    public CheckBox checkBoxDiableCLK2;
    @FXML
    public CheckBox checkBoxDiableCLK3;
    @FXML
    public Label labelFvco0;
    @FXML
    public Label labelClk0;
    @FXML
    public Label labelClk1;
    @FXML
    public Label labelClk2;
    @FXML
    public Label labelClk3;
    @FXML
    public Button buttonSet0;
    /**
     * textFieldOUT0 to textFieldOUT9 and comboBoxOUT0 to comboBoxOUT9 must keep these exact names
     * and stay public. enableClockSetting and updateSi5341 find them with getClass().getField,
     * which sees public fields only, and a failed lookup is only logged.
     */
    @FXML
    public TextField textFieldOUT0;
    @FXML
    public TextField textFieldOUT1;
    @FXML
    public TextField textFieldOUT2;
    @FXML
    public TextField textFieldOUT3;
    @FXML
    public TextField textFieldOUT4;
    @FXML
    public TextField textFieldOUT5;
    @FXML
    public TextField textFieldOUT6;
    @FXML
    public TextField textFieldOUT7;
    @FXML
    public TextField textFieldOUT8;
    @FXML
    public TextField textFieldOUT9;
    /**
     * For each output switch, item index 0 means the output is enabled and any other index means
     * disabled.
     */
    @FXML
    public ComboBox<?> comboBoxOUT0;
    @FXML
    public ComboBox<?> comboBoxOUT1;
    @FXML
    public ComboBox<?> comboBoxOUT2;
    @FXML
    public ComboBox<?> comboBoxOUT3;
    @FXML
    public ComboBox<?> comboBoxOUT4;
    @FXML
    public ComboBox<?> comboBoxOUT5;
    @FXML
    public ComboBox<?> comboBoxOUT6;
    @FXML
    public ComboBox<?> comboBoxOUT7;
    @FXML
    public ComboBox<?> comboBoxOUT8;
    @FXML
    public ComboBox<?> comboBoxOUT9;
    @FXML
    public Button buttonDefault1;
    @FXML
    public Button buttonRead1;
    @FXML
    public Button buttonImport1;
    @FXML
    public Label labelFvco1;
    @FXML
    public Button buttonSet1;
    @FXML
    private CheckBox checkBoxSSCCLK0;
    @FXML
    private CheckBox checkBoxSSCCLK1;
    @FXML
    private CheckBox checkBoxSSCCLK2;
    @FXML
    private CheckBox checkBoxSSCCLK3;
    /**
     * Its selected index chooses the entry of clockView.si5338Array that every Si5338 handler acts
     * on. With nothing selected the index is -1, and that is what the lookup is given.
     */
    @FXML
    private ComboBox<?> comboBoxSilicon;

    /**
     * Initializes the controller class.
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }
    
    /**
     * Must be called before any handler runs, since every handler reaches the devices through
     * clockView.
     */
    public void setClkView(ClockView cv) {
        clockView = cv;
    }
    
    /**
     * Offset from the pointer to the window corner. It is recorded on press and reused on every
     * drag event.
     */
    private double dragX;
    private double dragY;
    
    @FXML
    private void buttonMiniOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Clock window minimize]");
        // Finds the window from the button's scene rather than from stageClock, so minimizing does
        // not depend on that field.
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Clock window closing]");
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        // Closes the window first, then calls clockView.close so the view is told as well.
        stage.close();
        clockView.close();
    }

    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        // Example: a window at x=100 pressed at screen x=150 gives dragX=-50. Dragging the pointer
        // to 300 moves the window to 250, which keeps the grab point under the pointer.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        // Stores window position minus pointer position. paneTitleOnMouseDragged adds this offset
        // back to each new pointer position.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    /**
     * Last file chosen in either import dialog, so the next dialog opens in that file's folder. A
     * cancelled dialog sets it back to null.
     */
    private File file;
    
    @FXML
    private void buttonDefault0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonDefault0 On Action]");

        // stageClock must be set before any handler that uses the cursor runs. The wait cursor and
        // button style are restored when the task succeeds or fails.
        stageClock.getScene().setCursor(Cursor.WAIT);  
        setButtonsStyle("-fx-cursor: wait");
        
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
                // reset() returns the selected part to its defaults, then updateSi5338 reads the
                // device back so the controls show what it now holds.
                clockView.si5338Array.get(idx).reset();
                updateSi5338(clockView.si5338Array.get(idx));
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        // Failure reuses the success handler, so an exception thrown in call, such as one from a
        // bad silicon index, still restores the cursor and button style. No handler here reports
        // the exception itself.
        task.setOnFailed(task.getOnSucceeded());
        // Each click starts its own worker thread, so the FX thread stays free while the device is
        // accessed.
        new Thread(task).start();
        
    }

    @FXML
    private void buttonRead0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonRead0 On Action]");
        
        stageClock.getScene().setCursor(Cursor.WAIT);  
        setButtonsStyle("-fx-cursor: wait");
        
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
                // Read writes nothing to the device; it only refreshes the controls from it.
                updateSi5338(clockView.si5338Array.get(idx));
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        task.setOnFailed(task.getOnSucceeded());
        new Thread(task).start();
        
    }

    @FXML
    private void buttonSet0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonSet0 On Action]");
        
        stageClock.getScene().setCursor(Cursor.WAIT);  
        setButtonsStyle("-fx-cursor: wait");
        
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    // NumberFormat.getInstance follows the default locale and parses the leading
                    // number of the text. With a US locale, "125.5" and "125.5MHz" both give 125.5
                    // and "1,000" gives 1000, while empty or non-numeric text throws
                    // ParseException.
                    double clk0 = NumberFormat.getInstance().parse(textFieldCLK0.getText()).doubleValue();
                    double clk1 = NumberFormat.getInstance().parse(textFieldCLK1.getText()).doubleValue();
                    double clk2 = NumberFormat.getInstance().parse(textFieldCLK2.getText()).doubleValue();
                    double clk3 = NumberFormat.getInstance().parse(textFieldCLK3.getText()).doubleValue();
                    
                    // All four fields are parsed before anything is written, so one bad entry
                    // leaves the device untouched.
                    int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
                    clockView.si5338Array.get(idx).setCLKs(clk0, clk1, clk2, clk3);
                    updateSi5338(clockView.si5338Array.get(idx));
                } 
                catch (ParseException | NumberFormatException ex) {
                    // call runs off the FX thread, so the dialog is posted with runLater. Because
                    // the exception is caught here, the task still ends as succeeded and the
                    // controls are not refreshed.
                    Platform.runLater(() -> {
                        MsgBox.errDialog("Error", 
                                "Input error value!\nYou should input digital number.");
                    });
                }
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        task.setOnFailed(task.getOnSucceeded());
        new Thread(task).start();
        
    }

    @FXML
    private void buttonImport0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonImport0 On Action]");
        
        // Runs on the FX thread. The file dialog blocks this handler until it closes, and the
        // button styles are not changed.
        stageClock.getScene().setCursor(Cursor.WAIT);  

        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        importSi5338RegMap(clockView.si5338Array.get(idx));
                    
        stageClock.getScene().setCursor(Cursor.DEFAULT);        
    }

    @FXML
    private void checkBoxDiableCLK0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxDiableCLK0 On Action]");
        // Only turning a clock off asks for confirmation; clearing the box re-enables the output
        // at once.
        if (checkBoxDiableCLK0.isSelected()) {
            boolean result = MsgBox.confirmDialog("Clock disable", 
                    "Are you sure you want to disable clock0 output?");
            if (!result) {
                // Declining unticks the box and returns before the device is touched.
                checkBoxDiableCLK0.setSelected(false);
                return;
            }
        }
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        // A ticked box means disabled, so the device gets the negation, and the entry field is
        // greyed out while the clock is off.
        clockView.si5338Array.get(idx).setCLKEnable(0, !checkBoxDiableCLK0.isSelected());
        textFieldCLK0.setDisable(checkBoxDiableCLK0.isSelected());
    }

    @FXML
    private void checkBoxDiableCLK1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxDiableCLK1 On Action]");
        if (checkBoxDiableCLK1.isSelected()) {
            boolean result = MsgBox.confirmDialog("Clock disable", 
                "Are you sure you want to disable clock1 output?");
            if (!result) {
                checkBoxDiableCLK1.setSelected(false);
                return;
            }
        }
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        clockView.si5338Array.get(idx).setCLKEnable(1, !checkBoxDiableCLK1.isSelected());
        textFieldCLK1.setDisable(checkBoxDiableCLK1.isSelected());
    }

    @FXML
    private void checkBoxDiableCLK2OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxDiableCLK2 On Action]");
        // comboBoxSiliconOnAction disables this box while index 1 is chosen, so this handler only
        // acts for the other parts.
        if (checkBoxDiableCLK2.isSelected()) {
            boolean result = MsgBox.confirmDialog("Clock disable", 
                    "Are you sure you want to disable clock2 output?");
            if (!result) {
                checkBoxDiableCLK2.setSelected(false);
                return;
            }
        }
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        clockView.si5338Array.get(idx).setCLKEnable(2, !checkBoxDiableCLK2.isSelected());
        textFieldCLK2.setDisable(checkBoxDiableCLK2.isSelected());
    }

    @FXML
    private void checkBoxDiableCLK3OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxDiableCLK3 On Action]");
        if (checkBoxDiableCLK3.isSelected()) {
            boolean result = MsgBox.confirmDialog("Clock disable", 
                    "Are you sure you want to disable clock3 output?");
            if (!result) {
                checkBoxDiableCLK3.setSelected(false);
                return;
            }
        }
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        clockView.si5338Array.get(idx).setCLKEnable(3, !checkBoxDiableCLK3.isSelected());
        textFieldCLK3.setDisable(checkBoxDiableCLK3.isSelected());
    }

    @FXML
    private void checkBoxSSCCLK0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxSSCCLK0 On Action]");
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        // Writes the spread flag for output 0 of the selected part directly on the FX thread, with
        // no confirmation and no read-back.
        clockView.si5338Array.get(idx).setCLKSSC(0, checkBoxSSCCLK0.isSelected());
    }

    @FXML
    private void checkBoxSSCCLK1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxSSCCLK1 On Action]");
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        clockView.si5338Array.get(idx).setCLKSSC(1, checkBoxSSCCLK1.isSelected());
    }

    @FXML
    private void checkBoxSSCCLK2OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxSSCCLK2 On Action]");
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        clockView.si5338Array.get(idx).setCLKSSC(2, checkBoxSSCCLK2.isSelected());
    }

    @FXML
    private void checkBoxSSCCLK3OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- checkBoxSSCCLK3 On Action]");
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        clockView.si5338Array.get(idx).setCLKSSC(3, checkBoxSSCCLK3.isSelected());
    }


    @FXML
    private void buttonDefault1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonDefault1 On Action]");
        
        stageClock.getScene().setCursor(Cursor.WAIT);  
        setButtonsStyle("-fx-cursor: wait");
        
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {                
                // Calls readFromNVM on the part, then updateSi5341 reads the device back into the
                // controls.
                clockView.si5341.readFromNVM();
                updateSi5341(clockView.si5341);
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        task.setOnFailed(task.getOnSucceeded());
        new Thread(task).start();        
    }

    @FXML
    private void buttonRead1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonRead1 On Action]");
        
        stageClock.getScene().setCursor(Cursor.WAIT);  
        setButtonsStyle("-fx-cursor: wait");
        
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // Only refreshes the second panel from the device; nothing is written.
                updateSi5341(clockView.si5341);
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        task.setOnFailed(task.getOnSucceeded());
        new Thread(task).start();
    }

    @FXML
    private void buttonSet1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonSet1 On Action]");
        
        stageClock.getScene().setCursor(Cursor.WAIT);  
        setButtonsStyle("-fx-cursor: wait");
        
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    // All ten fields are parsed before anything is written. A disabled output's
                    // field is parsed too, so it must also hold a number.
                    double clk0 = NumberFormat.getInstance().parse(textFieldOUT0.getText()).doubleValue();
                    double clk1 = NumberFormat.getInstance().parse(textFieldOUT1.getText()).doubleValue();
                    double clk2 = NumberFormat.getInstance().parse(textFieldOUT2.getText()).doubleValue();
                    double clk3 = NumberFormat.getInstance().parse(textFieldOUT3.getText()).doubleValue();
                    double clk4 = NumberFormat.getInstance().parse(textFieldOUT4.getText()).doubleValue();
                    double clk5 = NumberFormat.getInstance().parse(textFieldOUT5.getText()).doubleValue();
                    double clk6 = NumberFormat.getInstance().parse(textFieldOUT6.getText()).doubleValue();
                    double clk7 = NumberFormat.getInstance().parse(textFieldOUT7.getText()).doubleValue();
                    double clk8 = NumberFormat.getInstance().parse(textFieldOUT8.getText()).doubleValue();
                    double clk9 = NumberFormat.getInstance().parse(textFieldOUT9.getText()).doubleValue();
                    // Logs the requested plan at info level with five decimals, so 100 prints as
                    // 100.00000.
                    AppMain.myLogger.info(String.format("Clock Plan(MHz): %.5f %.5f %.5f %.5f %.5f %.5f %.5f %.5f %.5f %.5f",
                        clk0, clk1, clk2, clk3, clk4, clk5, clk6, clk7, clk8, clk9));
                    // setCLKs gets every output's value, whether or not that output is switched
                    // on.
                    clockView.si5341.setCLKs(clk0, clk1, clk2, clk3, clk4, 
                                clk5, clk6, clk7, clk8, clk9);
                    updateSi5341(clockView.si5341);
                } 
                catch (ParseException | NumberFormatException ex) {
                    Platform.runLater(() -> {
                        MsgBox.errDialog("Error", 
                                "Input error value!\nYou should input digital number.");
                    });
                }
                
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        task.setOnFailed(task.getOnSucceeded());
        new Thread(task).start();
    }

    @FXML
    private void buttonImport1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonImport1 On Action]");
        
        stageClock.getScene().setCursor(Cursor.WAIT);  
        
        // Same FX-thread import flow as buttonImport0OnAction, applied to the single Si5341
        // object.
        importSi5341RegMap(clockView.si5341);
                    
        stageClock.getScene().setCursor(Cursor.DEFAULT);   
    }

    @FXML
    private void comboBoxOUT0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT0 On Action]");
        // Passes this controller so that enableClockSetting can find the field pair for output 0
        // by name.
        enableClockSetting(this, 0);
    }

    @FXML
    private void comboBoxOUT1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT1 On Action]");
        enableClockSetting(this, 1);
    }

    @FXML
    private void comboBoxOUT2OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT2 On Action]");
        enableClockSetting(this, 2);
    }

    @FXML
    private void comboBoxOUT3OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT3 On Action]");
        enableClockSetting(this, 3);
    }

    @FXML
    private void comboBoxOUT4OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT4 On Action]");
        enableClockSetting(this, 4);
    }

    @FXML
    private void comboBoxOUT5OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT5 On Action]");
        enableClockSetting(this, 5);
    }

    @FXML
    private void comboBoxOUT6OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT6 On Action]");
        enableClockSetting(this, 6);
    }

    @FXML
    private void comboBoxOUT7OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT7 On Action]");
        enableClockSetting(this, 7);
    }

    @FXML
    private void comboBoxOUT8OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT8 On Action]");
        enableClockSetting(this, 8);
    }

    @FXML
    private void comboBoxOUT9OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT9 On Action]");
        enableClockSetting(this, 9);
    }
    
    /**
     * Looks up comboBoxOUT<index> and textFieldOUT<index> by reflection, so one body serves all
     * ten outputs.
     */
    void enableClockSetting(ClockController controller, int index) {
        try {
            ComboBox comboBoxOUT = (ComboBox) controller.getClass().getField("comboBoxOUT"+index).get(controller);
            // Item 0 means enabled; any other item means disabled.
            boolean enable = (comboBoxOUT.getSelectionModel().getSelectedIndex() == 0) ? true : false;
            // Nothing is written when the choice already matches the device. A selection made from
            // device state by updateSi5341, or the select(0) below after a refusal, therefore
            // changes nothing here.
            if (enable != clockView.si5341.isOutEnabled(index)) {
                if(enable == false) {
                    boolean result = MsgBox.confirmDialog("Clock disable", 
                        String.format("Are you sure you want to disable clock%d output?", index));
                    if (!result) {
                        // Refusing puts the switch back to item 0 (enabled), which matches the
                        // device because it was not changed.
                        comboBoxOUT.getSelectionModel().select(0);
                        return;
                    }
                }
                clockView.si5341.setOutEnable(index, enable);
                TextField textFieldOUT = (TextField) controller.getClass().getField("textFieldOUT"+index).get(controller);
                // Greys out the frequency field of a disabled output and re-enables it for an
                // enabled one.
                textFieldOUT.setDisable(!enable);
            }
            return;
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            // Reflection failures, such as a renamed or non-public field, are logged as severe and
            // the handler returns.
            AppMain.myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Reads the part on the calling thread, then posts every widget update to the FX thread. The
     * calling thread is a worker thread for the button tasks but the FX thread for import and
     * silicon selection.
     */
    void updateSi5338(Si5338 si5338) {
        
        // The read happens before runLater, so the values formatted in the block below come from
        // this read.
        si5338.readSi5338();
        
        Platform.runLater(() -> {
            // Four decimals, so a value of 125 shows as 125.0000.
            labelFvco0.setText(String.format("%.4f MHz", si5338.getFvco()));
            textFieldCLK0.setText(String.format("%.4f", si5338.getCLK(0)));
            textFieldCLK1.setText(String.format("%.4f", si5338.getCLK(1)));
            textFieldCLK2.setText(String.format("%.4f", si5338.getCLK(2)));
            textFieldCLK3.setText(String.format("%.4f", si5338.getCLK(3)));
            labelClk0.setText(String.format("%.4f", si5338.getCLK(0)));
            labelClk1.setText(String.format("%.4f", si5338.getCLK(1)));
            labelClk2.setText(String.format("%.4f", si5338.getCLK(2)));
            labelClk3.setText(String.format("%.4f", si5338.getCLK(3)));
            // A ticked box means disabled, so each box shows the negation of the enable state.
            checkBoxDiableCLK0.setSelected(!si5338.isCLKEnabled(0));
            checkBoxDiableCLK1.setSelected(!si5338.isCLKEnabled(1));
            checkBoxDiableCLK2.setSelected(!si5338.isCLKEnabled(2));
            checkBoxDiableCLK3.setSelected(!si5338.isCLKEnabled(3));
            textFieldCLK0.setDisable(checkBoxDiableCLK0.isSelected());
            textFieldCLK1.setDisable(checkBoxDiableCLK1.isSelected());
            // The clock 2 field follows its box only for the part equal to the first list entry.
            // For other parts it keeps the state that comboBoxSiliconOnAction gave it.
            if (si5338.equals(clockView.si5338Array.get(0))) {
                textFieldCLK2.setDisable(checkBoxDiableCLK2.isSelected());
            }
            textFieldCLK3.setDisable(checkBoxDiableCLK3.isSelected());
            
        });
    }
    
    /**
     * Same split as updateSi5338: reads the part on the calling thread, then refreshes the
     * frequency label and the ten output fields and switches on the FX thread.
     */
    void updateSi5341(Si5341 si5341) {
        
        si5341.readSi5341();
        
        Platform.runLater(() -> {
            labelFvco1.setText(String.format("%.5f MHz", si5341.getFvco()));
            // Builds the field names for outputs 0 to 9. A failed lookup is logged and skips only
            // that output.
            for (int i=0; i<10; i++) {
                try {
                    boolean outEnable = si5341.isOutEnabled(i);
                    TextField textFieldOUT = (TextField) this.getClass().getField("textFieldOUT"+i).get(this);
                    textFieldOUT.setText(String.format("%.5f", si5341.getCLK(i)));
                    textFieldOUT.setDisable(!outEnable);
                    ComboBox comboBoxOUT = (ComboBox) this.getClass().getField("comboBoxOUT"+i).get(this);
                    // Item 0 is enabled and item 1 disabled, matching enableClockSetting, which
                    // finds this selection already agrees with the device and writes nothing.
                    comboBoxOUT.getSelectionModel().select(outEnable ? 0:1);
                } 
                catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        });
    }
    
    /**
     * Lets the user pick a register map file and hands it to parseRegMapFile. On success the part
     * is read back into the controls. Runs on the FX thread.
     */
    private void importSi5338RegMap(Si5338 si5338) {
        FileChooser fileChooser = new FileChooser();
        
        fileChooser.setTitle("Select Register Map File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All files", "*.*"),
                new FileChooser.ExtensionFilter("Si5338 Register Map File", "*.txt"));
        // Starts in the folder of the last chosen file, or in the working directory when there is
        // none.
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        }
        else {
            fileChooser.setInitialDirectory(new File("."));
        }
        
        // Passing null gives the dialog no owner window. Cancelling returns null, which also
        // clears the remembered file.
        file = fileChooser.showOpenDialog(null);        
        if (file != null) {
            AppMain.myLogger.info(String.format("You choose to import reg map file %s.", file.getName()));
            
            boolean status = si5338.parseRegMapFile(file);
            // A false result shows a warning and skips the read-back, so the controls keep their
            // old values.
            if (status == false) {
                Platform.runLater(() -> {
                    MsgBox.warnDialog("Warning", 
                                "Failed to import Si5338 Register Map!");
                });
                return;
            }
            // The info dialog is only queued, so updateSi5338 reads the part before the message
            // appears.
            Platform.runLater(() -> {
                MsgBox.infoDialog("Information", 
                        "Si5338 Register Map is imported successfully.");
            });
            updateSi5338(si5338);
        }
    }

    /**
     * Same flow as importSi5338RegMap for the Si5341 object, sharing the file field so both
     * imports remember one folder.
     */
    private void importSi5341RegMap(Si5341 si5341) {
        FileChooser fileChooser = new FileChooser();
        
        fileChooser.setTitle("Select Register Map File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All files", "*.*"),
                new FileChooser.ExtensionFilter("Si5341 Register Map File", "*.txt"));
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        }
        else {
            fileChooser.setInitialDirectory(new File("."));
        }
        
        file = fileChooser.showOpenDialog(null);        
        if (file != null) {
            AppMain.myLogger.info(String.format("You choose to import reg map file %s.", file.getName()));
            
            boolean status = si5341.parseRegMapFile(file);
            if (status == false) {
                Platform.runLater(() -> {
                    MsgBox.warnDialog("Warning", 
                                "Failed to import Si5341 Register Map!");
                });
                return;
            }
            Platform.runLater(() -> {
                MsgBox.infoDialog("Information", 
                        "Si5341 Register Map is imported successfully.");
            });
            updateSi5341(si5341);
        }
    }
    
    /**
     * Applies one inline style to the six Default, Read and Set buttons of both panels. The
     * handlers use it to show a wait cursor over them while a task runs and a hand cursor
     * afterwards.
     */
    public void setButtonsStyle(String style) {
        buttonDefault0.setStyle(style);
        buttonDefault1.setStyle(style);
        buttonRead0.setStyle(style);
        buttonRead1.setStyle(style);
        buttonSet0.setStyle(style);
        buttonSet1.setStyle(style);
    }

    @FXML
    private void comboBoxSiliconOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxSilicon On Action]");
        int idx = comboBoxSilicon.getSelectionModel().getSelectedIndex();
        
        // Index 1 locks the clock 2 box and field, so that part's clock 2 can be neither edited
        // nor switched off here. Any other index unlocks them before the read-back.
        if (idx == 1) {
            checkBoxDiableCLK2.setDisable(true);
            textFieldCLK2.setEditable(false);
            textFieldCLK2.setDisable(true);
        }
        else {
            checkBoxDiableCLK2.setDisable(false);
            textFieldCLK2.setEditable(true);
            textFieldCLK2.setDisable(false);
        }
        
        // Reads the newly chosen part on the FX thread and refreshes the first panel with its
        // values.
        Si5338 si5338 = clockView.si5338Array.get(idx);
        updateSi5338(si5338);

    }    
}
