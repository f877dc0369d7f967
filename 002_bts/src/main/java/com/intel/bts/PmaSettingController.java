/*
 * Builds and drives a JavaFX window for editing per-channel PMA values: a loopback flag, VOD,
 * first pre-tap, first post-tap, equalizer, gain and VGA. A caller sets pmaSetting and
 * numOfChannel, then calls init(), which reshapes the header row, builds one row of controls per
 * channel and places the buttons under the last row. applyValue() copies pmaSetting.pmaData into
 * those rows. Apply and OK copy the rows back into pmaData and call writePmaReg(). The header
 * "All" controls push their choice into every row by index when the all-channel checkbox is
 * ticked.
 */
package com.intel.bts;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

public class PmaSettingController implements Initializable {
    /**
     * Shared logger used here only for config-level traces of each button, checkbox and combo box
     * event.
     */
    static final Logger myLogger = MyLogger.getInstance(false);

    /**
     * Owner of the pmaData array that this window reads and writes; it must be set before
     * applyValue() or any button handler runs.
     */
    public PmaSetting pmaSetting;
    /**
     * Container for the per-channel rows, placed below the header line so that row coordinates are
     * relative to it.
     */
    private Pane paneChs;
    /**
     * Number of channel rows to build; it sizes every per-channel array in createPaneChs(), so it
     * must be set before init().
     */
    public int numOfChannel;
    /**
     * Vertical distance in pixels between consecutive channel rows.
     */
    private final double ROWHEIGHT = 25;
    /**
     * Offset from the pointer's screen position to the window's top-left corner, recorded on press
     * and reused on each drag.
     */
    private double dragX, dragY;
    /**
     * Per-channel controls, each indexed by channel number and allocated with length numOfChannel
     * in createPaneChs().
     */
    private ComboBox<Integer>[] comboBox1stPreArray, comboBox2ndPreArray, comboBox1stPostArray,
            comboBox2ndPostArray, comboBoxVodArray, comboBoxEqualizerArray, comboBoxDcGainArray, comboBoxVgaArray;
    private Label[] labelChannelArray;
    private CheckBox[] checkBoxsSerialLoopbackArray;
    private Line bottomLine;
    
    @FXML public CheckBox checkBoxAllCh;
    @FXML public ComboBox<Integer> comboBoxAllVOD, comboBoxAll1stPre, comboBoxAll2ndPre, comboBoxAll1stPost,
            comboBoxAll2ndPost, comboBoxAllEqualizer, comboBoxAllDCGain, comboBoxAllVGA;
    @FXML public Line lineAll;
    @FXML public Button btnApply, btnCancel, btnOK, btnDefault;
    @FXML private CheckBox checkBoxAllSerialLoop;
    @FXML private AnchorPane paneTitle;
    @FXML private Button buttonClose, buttonMinimize;
    @FXML public AnchorPane paneMain;
    @FXML private Label label2ndPost, labelVOD, label1stPre, label1stPost, label2ndPre, labelEqualizer, labelDCgain,
            labelVGA;
            
    
    /**
     * Order matters: adjustLayout() must run before createPaneChs() because each row copies its X
     * positions and widths from the header controls. The buttons can only be placed after the rows
     * exist.
     */
    public void init() {
        adjustLayout();
        createPaneChs();
        paneMain.getChildren().add(paneChs);

        // re-positioning of buttons
        double newY = bottomLine.getStartY() + paneChs.getLayoutY() + 10;
        btnApply.setLayoutY(newY);
        btnCancel.setLayoutY(newY);
        btnDefault.setLayoutY(newY);
        btnOK.setLayoutY(newY);

        // The header bulk controls start disabled and are enabled only when the all-channel
        // checkbox is ticked.
        setDisableAllChs(true);
    }
            
    /**
     * Rearrange the header row: move X coordinates, relabel DC Gain as AC Gain,
     * disable the equalizer, gain and VGA boxes and remove the pre-tap2 and post-tap2 controls.
     */
    private void adjustLayout() {
        // The moves are ordered so each one reads a position before it is overwritten: VGA takes
        // the equalizer's old X, the equalizer takes the first post-tap's old X, and the first
        // post-tap then takes the second pre-tap's X.
        labelVGA.setLayoutX(labelEqualizer.getLayoutX() - 5);
        comboBoxAllVGA.setLayoutX(comboBoxAllEqualizer.getLayoutX() - 5);
        labelDCgain.setLayoutX(label2ndPost.getLayoutX());
        comboBoxAllDCGain.setLayoutX(comboBoxAll2ndPost.getLayoutX());
        labelEqualizer.setLayoutX(label1stPost.getLayoutX() + 5);
        comboBoxAllEqualizer.setLayoutX(comboBoxAll1stPost.getLayoutX() + 5);
        label1stPost.setLayoutX(label2ndPre.getLayoutX());
        comboBoxAll1stPost.setLayoutX(comboBoxAll2ndPre.getLayoutX());
              
        // Stretches the header line to the right edge of the VGA combo box, which is now the last
        // column; the per-channel bottom line copies these end points.
        lineAll.setEndX(comboBoxAllVGA.getLayoutX() + comboBoxAllVGA.getPrefWidth() - 0.5);
        labelDCgain.setText("AC Gain");
        comboBoxAllVGA.setDisable(true);
        comboBoxAllEqualizer.setDisable(true);
        comboBoxAllDCGain.setDisable(true);
        
        paneMain.getChildren().removeAll(label2ndPre, label2ndPost, comboBoxAll2ndPre, comboBoxAll2ndPost);
    }
    
    /**
     * Toggles the bulk loopback checkbox and the tap combo boxes only; the header equalizer, gain
     * and VGA boxes stay disabled as set in adjustLayout().
     */
    private void setDisableAllChs(boolean disable) {
        checkBoxAllSerialLoop.setDisable(disable);
        comboBoxAllVOD.setDisable(disable);
        comboBoxAll1stPre.setDisable(disable);
        comboBoxAll2ndPre.setDisable(disable);
        comboBoxAll1stPost.setDisable(disable);
        comboBoxAll2ndPost.setDisable(disable);
    }
    
    /**
     * The casts are needed because Java cannot create a generic array directly, which also forces
     * the unchecked-warning suppression.
     */
    @SuppressWarnings("unchecked")
    public void createPaneChs() {
        paneChs = new Pane();
        paneChs.setLayoutX(0);
        // paneChs starts at the header line's end Y, so row Y values below are offsets inside
        // paneChs.
        paneChs.setLayoutY(lineAll.getEndY());
        labelChannelArray = new Label[numOfChannel];
        checkBoxsSerialLoopbackArray = new CheckBox[numOfChannel];
        comboBox1stPreArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        comboBox2ndPreArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        comboBox1stPostArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        comboBox2ndPostArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        comboBoxVodArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        comboBoxEqualizerArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        comboBoxDcGainArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        comboBoxVgaArray = (ComboBox<Integer>[]) new ComboBox[numOfChannel];
        
        // create label, checkbox, combobox list for each channel
        double startY = lineAll.getLayoutY() + 10;
        for (int c = 0; c < numOfChannel; c++) {
            double y = startY + c * ROWHEIGHT;
            
            // Labels are numbered from zero, matching the array index, so the first row reads
            // "Ch0".
            labelChannelArray[c] = new Label("Ch" + c);
            labelChannelArray[c].setLayoutX(checkBoxAllCh.getLayoutX() + 20);
            labelChannelArray[c].setLayoutY(y); 
            paneChs.getChildren().add(labelChannelArray[c]);

            checkBoxsSerialLoopbackArray[c] = new CheckBox();
            checkBoxsSerialLoopbackArray[c].setLayoutX(checkBoxAllSerialLoop.getLayoutX());
            checkBoxsSerialLoopbackArray[c].setLayoutY(y);
            checkBoxsSerialLoopbackArray[c].setPrefWidth(55);
            paneChs.getChildren().add(checkBoxsSerialLoopbackArray[c]);
            // Any per-channel edit only re-enables Apply; nothing is written to pmaData until
            // Apply or OK is pressed.
            checkBoxsSerialLoopbackArray[c].setOnAction(event -> {
                enableApplyButton();
            });
            
            comboBoxVodArray[c] = new ComboBox<Integer>();
            comboBoxVodArray[c].getStyleClass().add("comboBoxPMA");
            // VOD items 0 to 31 must match comboBoxAllVOD's items exactly, because the bulk
            // handlers copy the selected index, not the value.
            for (int i = 0; i < 32; i++) {
                comboBoxVodArray[c].getItems().add(i);
            }
            comboBoxVodArray[c].setLayoutX(comboBoxAllVOD.getLayoutX());
            comboBoxVodArray[c].setLayoutY(y);
            comboBoxVodArray[c].setPrefWidth(comboBoxAllVOD.getPrefWidth());
            paneChs.getChildren().add(comboBoxVodArray[c]);
            comboBoxVodArray[c].setOnAction(event -> {
                enableApplyButton();
            });
            
            comboBox1stPreArray[c] = new ComboBox<Integer>();
            comboBox1stPreArray[c].getStyleClass().add("comboBoxPMA");
            // 33 items from -16 to 16, the same list as comboBoxAll1stPre; index 0 holds -16 in
            // both, so copying index 0 selects -16.
            for (int i = -16; i < 17; i++) {
                comboBox1stPreArray[c].getItems().add(i);
            }
            comboBox1stPreArray[c].setLayoutX(comboBoxAll1stPre.getLayoutX());
            comboBox1stPreArray[c].setLayoutY(y);
            comboBox1stPreArray[c].setPrefWidth(comboBoxAll1stPre.getPrefWidth());
            paneChs.getChildren().add(comboBox1stPreArray[c]);
            comboBox1stPreArray[c].setOnAction(event -> {
                enableApplyButton();
            });
            
            comboBox1stPostArray[c] = new ComboBox<Integer>();
            comboBox1stPostArray[c].getStyleClass().add("comboBoxPMA");
            // 51 items from -25 to 25, matching comboBoxAll1stPost so index copies keep the same
            // value.
            for (int i = -25; i < 26; i++) {
                comboBox1stPostArray[c].getItems().add(i);
            }
            comboBox1stPostArray[c].setLayoutX(comboBoxAll1stPost.getLayoutX());
            comboBox1stPostArray[c].setLayoutY(y);
            comboBox1stPostArray[c].setPrefWidth(comboBoxAll1stPost.getPrefWidth());
            paneChs.getChildren().add(comboBox1stPostArray[c]);
            comboBox1stPostArray[c].setOnAction(event -> {
                enableApplyButton();
            });

            comboBoxEqualizerArray[c] = new ComboBox<Integer>();
            // Droplist GUI
            comboBoxEqualizerArray[c].getStyleClass().add("comboBoxPMA");
            // label GUI
            comboBoxEqualizerArray[c].getStyleClass().add("comboBoxOpacity");
            // Per-channel equalizer boxes start disabled and can be changed only from code,
            // through applyValue() or the bulk handlers.
            comboBoxEqualizerArray[c].setDisable(true);
            // 48 items, 0 to 47, the same count as the header equalizer list.
            int maxEq = 48;
            for (int i = 0; i < maxEq; i++) {
                comboBoxEqualizerArray[c].getItems().add(i);
            }
            comboBoxEqualizerArray[c].setLayoutX(comboBoxAllEqualizer.getLayoutX());
            comboBoxEqualizerArray[c].setLayoutY(y);
            comboBoxEqualizerArray[c]
                    .setPrefWidth(comboBoxAllEqualizer.getPrefWidth());
            paneChs.getChildren().add(comboBoxEqualizerArray[c]);
            comboBoxEqualizerArray[c].setOnAction(event -> {
                enableApplyButton();
            });
            
            comboBoxDcGainArray[c] = new ComboBox<Integer>();
            // Droplist GUI
            comboBoxDcGainArray[c].getStyleClass().add("comboBoxPMA");
            // label GUI
            comboBoxDcGainArray[c].getStyleClass().add("comboBoxOpacity");
            // Disabled like the equalizer box; its column is the one relabelled "AC Gain" in
            // adjustLayout().
            comboBoxDcGainArray[c].setDisable(true);
            // 16 items, 0 to 15, matching comboBoxAllDCGain.
            int maxAcdc = 16;

            for (int i = 0; i < maxAcdc; i++) {
                comboBoxDcGainArray[c]
                        .getItems().add(i);
            }
            comboBoxDcGainArray[c].setLayoutX(comboBoxAllDCGain.getLayoutX());
            comboBoxDcGainArray[c].setLayoutY(y);
            comboBoxDcGainArray[c]
                    .setPrefWidth(comboBoxAllDCGain.getPrefWidth());
            paneChs.getChildren().add(comboBoxDcGainArray[c]);
            comboBoxDcGainArray[c].setOnAction(event -> {
                enableApplyButton();
            });
            
            comboBoxVgaArray[c] = new ComboBox<Integer>();
            // Droplist GUI
            comboBoxVgaArray[c].getStyleClass().add("comboBoxPMA");
            // label GUI
            comboBoxVgaArray[c].getStyleClass().add("comboBoxOpacity");
            comboBoxVgaArray[c].setDisable(true);
            // 32 items, 0 to 31, matching comboBoxAllVGA.
            int maxVga = 32;
            for (int i = 0; i < maxVga; i++) {
                comboBoxVgaArray[c].getItems().add(i);
            }
            comboBoxVgaArray[c].setLayoutX(comboBoxAllVGA.getLayoutX());
            comboBoxVgaArray[c].setLayoutY(y);
            comboBoxVgaArray[c].setPrefWidth(comboBoxAllVGA.getPrefWidth());
            paneChs.getChildren().add(comboBoxVgaArray[c]);
            comboBoxVgaArray[c].setOnAction(event -> {
                enableApplyButton();
            });
            
            // The line's Y depends only on numOfChannel, so it lies 15 pixels below the top of the
            // last row's slot; its ends copy lineAll so both lines share the same width.
            double ly = (numOfChannel) * ROWHEIGHT + 15;
            // bottomLine ends up holding the line made for the last row, and init() reads its
            // start Y to place the buttons.
            bottomLine = new Line(lineAll.getStartX(), ly, lineAll.getEndX(),ly);
            bottomLine.setStroke(Color.web("#BBBBBB"));
            bottomLine.setStrokeWidth(1);
            paneChs.getChildren().add(bottomLine);
        }
    }

    /**
     * The only path that enables Apply; btnApplyOnAction disables it again after writing.
     */
    private void enableApplyButton() {
        btnApply.setDisable(false);
    }
    
    /**
     * Apply the current PMA setting to GUI
     */
    public void applyValue() {
        // Assumes pmaData has at least numOfChannel entries and that createPaneChs() has already
        // filled the per-channel arrays.
        for (int c = 0; c < numOfChannel; c++) {
            checkBoxsSerialLoopbackArray[c].setSelected(pmaSetting.pmaData[c].getLoopback());
            comboBoxVodArray[c].getSelectionModel()
                    .select(pmaSetting.pmaData[c].getVod());
            comboBox1stPreArray[c].getSelectionModel()
                    .select(pmaSetting.pmaData[c].getPreTab1());
            comboBox1stPostArray[c].getSelectionModel()
                    .select(pmaSetting.pmaData[c].getPostTap1());
            comboBoxDcGainArray[c].getSelectionModel().select(pmaSetting.pmaData[c].getAc());
            comboBoxEqualizerArray[c].getSelectionModel().select(pmaSetting.pmaData[c].getEq());
            comboBoxVgaArray[c].getSelectionModel().select(pmaSetting.pmaData[c].getVga());
        }
        // The header controls show channel 0's values as a starting point for bulk edits; the
        // second pre-tap and post-tap are set here even though their per-channel columns are not
        // built.
        comboBoxAllVOD.getSelectionModel().select(pmaSetting.pmaData[0].getVod());
        comboBoxAll1stPre.getSelectionModel().select(pmaSetting.pmaData[0].getPreTab1());
        comboBoxAll2ndPre.getSelectionModel().select(pmaSetting.pmaData[0].getPreTab2());
        comboBoxAll1stPost.getSelectionModel().select(pmaSetting.pmaData[0].getPostTap1());
        comboBoxAll2ndPost.getSelectionModel().select(pmaSetting.pmaData[0].getPostTap2());
        comboBoxAllEqualizer.getSelectionModel().select(pmaSetting.pmaData[0].getEq());
        comboBoxAllDCGain.getSelectionModel().select(pmaSetting.pmaData[0].getAc());
        comboBoxAllVGA.getSelectionModel().select(pmaSetting.pmaData[0].getVga());
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        for (Integer vod = 0; vod < 32; vod++) {
            comboBoxAllVOD.getItems().add(vod);
        }
        for (Integer pre1st = -16; pre1st < 17; pre1st++) {
            comboBoxAll1stPre.getItems().add(pre1st);
        }
        // Second pre-tap offers 15 values from -7 to 7; second post-tap below offers 25 values
        // from -12 to 12.
        for (Integer pre2nd = -7; pre2nd < 8; pre2nd++) {
            comboBoxAll2ndPre.getItems().add(pre2nd);
        }
        for (Integer post1st = -25; post1st < 26; post1st++) {
            comboBoxAll1stPost.getItems().add(post1st);
        }
        for (Integer post2nd = -12; post2nd < 13; post2nd++) {
            comboBoxAll2ndPost.getItems().add(post2nd);
        }
        int maxEq = 48;
        for (Integer equalizer = 0; equalizer < maxEq; equalizer++) {
            comboBoxAllEqualizer.getItems().add(equalizer);
        }
        int maxAcdc = 16;
        for (Integer dcGain = 0; dcGain < maxAcdc; dcGain++) {
            comboBoxAllDCGain.getItems().add(dcGain);
        }
        int maxVga = 32;
        for (Integer vga = 0; vga < maxVga; vga++) {
            comboBoxAllVGA.getItems().add(vga);
        }
    }

    @FXML private void btnApplyOnAction(ActionEvent event) {
        // this apply button means transfer the current combobox value to PMA data buffer and save to HW
        myLogger.config("[PMA Event -- button_apply clicked]");
        // Copies each row into its pmaData entry first, so writePmaReg() then sees the new values
        // for every channel.
        for (int i = 0; i < numOfChannel; i++) {
            pmaSetting.pmaData[i].setLoopback(checkBoxsSerialLoopbackArray[i].isSelected());
            pmaSetting.pmaData[i].saveVod(comboBoxVodArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i]
                    .savePreTab1(comboBox1stPreArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i].savePostTap1(comboBox1stPostArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i].saveAc(comboBoxDcGainArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i].saveEq(comboBoxEqualizerArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i].saveVga(comboBoxVgaArray[i].getSelectionModel().getSelectedItem());
        }
        pmaSetting.writePmaReg();
        // Disabled until a row changes again through enableApplyButton().
        btnApply.setDisable(true);
    }

    @FXML private void btnCancelOnAction(ActionEvent event) {
        // this cancel button means close the PMA setting screen and discard the current PMA setting
        myLogger.config("[PMA Event -- btnCancel clicked]");
        // Closes through pmaSetting without copying the rows, so pmaData keeps the values from the
        // last Apply or OK.
        pmaSetting.close();
    }

    @FXML private void btnOKOnAction(ActionEvent event) {
        // this ok button means save the current PMA setting to PMA reg and close the PMA setting screen
        myLogger.config("[PMA Event -- btnOK clicked]");
        // Same row-to-pmaData copy as Apply, followed by the register write and then the window
        // close.
        for (int i = 0; i < numOfChannel; i++) {
            pmaSetting.pmaData[i].setLoopback(checkBoxsSerialLoopbackArray[i].isSelected());
            pmaSetting.pmaData[i].saveVod(comboBoxVodArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i]
                    .savePreTab1(comboBox1stPreArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i]
                    .savePostTap1(comboBox1stPostArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i].saveAc(comboBoxDcGainArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i].saveEq(comboBoxEqualizerArray[i].getSelectionModel().getSelectedItem());
            pmaSetting.pmaData[i].saveVga(comboBoxVgaArray[i].getSelectionModel().getSelectedItem());
        }
        pmaSetting.writePmaReg();
        pmaSetting.close();
    }

    @FXML private void btnDefaultOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- btnDefault clicked]");
    }

    /**
     * Ticking copies every header selection into all rows and enables the header controls;
     * unticking only disables them and leaves the rows unchanged.
     */
    @FXML private void checkBoxAllChOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- checkBoxAllCh clicked]");
        if (checkBoxAllCh.isSelected()) {
            // Loops over pmaSetting's channel count rather than this controller's field.
            for (int i = 0; i < pmaSetting.numOfChannel; i++) {
                checkBoxsSerialLoopbackArray[i].setSelected(checkBoxAllSerialLoop.isSelected());
                // Copies the selected index, which gives the same value because both lists are
                // built from the same range; an index of -1 (nothing selected) leaves that row
                // without a selection.
                comboBoxVodArray[i].getSelectionModel().
                        select(comboBoxAllVOD.getSelectionModel().getSelectedIndex());
                comboBox1stPreArray[i].getSelectionModel().select
                (comboBoxAll1stPre.getSelectionModel().getSelectedIndex());
                comboBox1stPostArray[i].getSelectionModel().select
                (comboBoxAll1stPost.getSelectionModel().getSelectedIndex());
                // Equalizer, gain and VGA are pushed to the rows only when PmaSetting.DFEAUTOMODE
                // is false.
                if (!PmaSetting.DFEAUTOMODE) {
                    comboBoxEqualizerArray[i].getSelectionModel().
                            select(comboBoxAllEqualizer.getSelectionModel().getSelectedIndex());
                    comboBoxDcGainArray[i].getSelectionModel().
                            select(comboBoxAllDCGain.getSelectionModel().getSelectedIndex());

                    comboBoxVgaArray[i].getSelectionModel().
                            select(comboBoxAllVGA.getSelectionModel().getSelectedIndex());
                }
            }
            setDisableAllChs(false);
        } else {
            setDisableAllChs(true);
        }
    }

    /**
     * Each bulk combo handler works the same way: if the all-channel checkbox is ticked, it
     * selects the same index in that column of every row; otherwise it does nothing.
     */
    @FXML private void comboBoxAllVODOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAllVOD clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBoxVodArray[i].getSelectionModel().
                        select(comboBoxAllVOD.getSelectionModel().getSelectedIndex());
            }
        }
    }

    @FXML private void comboBoxAll1stPreOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAll1stPre clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBox1stPreArray[i].getSelectionModel().
                        select(comboBoxAll1stPre.getSelectionModel().getSelectedIndex());
            }
        }
    }

    /**
     * Uses comboBox2ndPreArray, whose slots createPaneChs() allocates but never fills with combo
     * boxes.
     */
    @FXML private void comboBoxAll2ndPreOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAll2ndPre clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBox2ndPreArray[i].getSelectionModel().
                        select(comboBoxAll2ndPre.getSelectionModel().getSelectedIndex());
            }
        }
    }

    @FXML private void comboBoxAll1stPostOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAll1stPost clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBox1stPostArray[i].getSelectionModel().
                        select(comboBoxAll1stPost.getSelectionModel().getSelectedIndex());
            }
        }
    }

    /**
     * Uses comboBox2ndPostArray, which, like the second pre-tap array, is allocated but has no
     * combo boxes placed in it.
     */
    @FXML private void comboBoxAll2ndPostOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAll2ndPost clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBox2ndPostArray[i].getSelectionModel().
                        select(comboBoxAll2ndPost.getSelectionModel().getSelectedIndex());
            }
        }
    }

    @FXML private void comboBoxAllEqualizerOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAllEqualizer clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBoxEqualizerArray[i].getSelectionModel().
                        select(comboBoxAllEqualizer.getSelectionModel().getSelectedIndex());
            }
        }
    }

    @FXML private void comboBoxAllDCGainOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAllDCGain clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBoxDcGainArray[i].getSelectionModel().
                        select(comboBoxAllDCGain.getSelectionModel().getSelectedIndex());
            }
        }
    }

    @FXML private void comboBoxAllVGAOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- comboBoxAllVGA clicked]");
        if (checkBoxAllCh.isSelected()) {
            for (int i = 0; i < numOfChannel; i++) {
                comboBoxVgaArray[i].getSelectionModel().
                        select(comboBoxAllVGA.getSelectionModel().getSelectedIndex());
            }
        }
    }

    @FXML private void checkBoxAllSerialLoopOnAction(ActionEvent event) {
        myLogger.config("[PMA Event -- checkBoxAllSerialLoopOnAction clicked]");

        // Applies even when the all-channel checkbox is unticked, setting every row's loopback
        // flag to the bulk checkbox state.
        for (int i = 0; i < numOfChannel; i++) {
            if (checkBoxAllSerialLoop.isSelected()) {
                checkBoxsSerialLoopbackArray[i].setSelected(true);
            } else {
                checkBoxsSerialLoopbackArray[i].setSelected(false);
            }
        }
        enableApplyButton();
    }


    @FXML private void buttonCloseOnAction(ActionEvent event) {
        myLogger.config("[Event -- PMA setting window closing]");
        // The window is found through the node that fired the event, so no Stage reference needs
        // to be kept.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    @FXML private void buttonMinimizeOnAction(ActionEvent event) {
        myLogger.config("[Event -- PMA setting window minimize]");
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    /**
     * The window follows the pointer while keeping the offset recorded on press. For example, a
     * window at X 100 pressed at screen X 130 gives dragX -30, and dragging to 200 moves the
     * window to 170.
     */
    @FXML private void paneTitleOnDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    /**
     * Must fire before any drag, since paneTitleOnDragged relies on the offsets stored here.
     */
    @FXML private void paneTitleOnPressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }
}
