/*
 * Controller for a dialog that picks the chip version and board revision and saves them, with a
 * visibility flag, to bts.ini in the working directory. initialize loads bts.ini and preselects
 * the combo boxes and check box from it. OK reads the choices back, derives the chip from a serial
 * number in that mode, rewrites the file and closes the window. The title-pane handlers move the
 * window by storing a pointer offset on press and applying it on drag.
 */
package com.intel.bts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class VersionSelector implements Initializable
{
    /**
     * Defaults used when bts.ini is missing or lacks a key; readInifile overwrites them.
     */
    public String visible = "ON";
    public String chip = "ES3";
    public String board = "Rev E3";
    public String quartus = "23.3.0.104";

    private double dragX;
    private double dragY;
    public boolean exitOnClose = true;

    /**
     * Any line containing a key sets that field to the text after it, and text before the key
     * stays in the value; a later line for the same key wins, and a missing file is logged with
     * the defaults kept.
     */
    private void readInifile()
    {
        try
        {
            String s;
            FileReader fr = new FileReader("bts.ini");
            BufferedReader br = new BufferedReader(fr);

            while ((s = br.readLine()) != null)
            {
                if (s.contains("Visible="))
                    visible = s.trim().replaceAll("Visible=(.*)", "$1");
                if (s.contains("Chip="))
                    chip = s.trim().replaceAll("Chip=(.*)", "$1");
                if (s.contains("Board="))
                    board = s.trim().replaceAll("Board=(.*)", "$1");
                if (s.contains("Quartus="))
                    quartus = s.trim().replaceAll("Quartus=(.*)", "$1");
            }
            fr.close();
        }
        catch (Exception ex)
        {
            AppMain.myLogger.severe(ex.toString());
            System.out.println("Failed to read bts.ini file");
        }
    }

    private void writeInifile()
    {
        try
        {
            // Replaces the whole file with all four keys in fixed order and CRLF line ends.
            FileWriter fw = new FileWriter("bts.ini");
            fw.write("Visible=" + visible + "\r\n");
            fw.write("Chip=" + chip + "\r\n");
            fw.write("Board=" + board + "\r\n");
            fw.write("Quartus=" + quartus + "\r\n");
            fw.flush();
            fw.close();
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event)
    {
        // Closes the window and, when exitOnClose is true, ends the whole JVM; with it false only
        // this window closes.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
        if (exitOnClose)
            System.exit(0);
    }

    @FXML
    private void anchorPaneTitleOnMousePressed(MouseEvent event)
    {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();

        // Stores the offset from pointer to window corner: a window at x=100 with the pointer at
        // 130 gives dragX=-30, so dragging the pointer to 200 puts the window at 170 without a
        // jump.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    @FXML
    private void anchorPaneTitelOnMouseDragged(MouseEvent event)
    {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();

        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void buttonOKOnAction(ActionEvent event)
    {
        // The check box is inverted: ticked saves "OFF".
        visible = checkBoxVisible.isSelected() ? "OFF" : "ON";
        if (radioButtonVersion.isSelected())
        {
            chip = comboBoxChip.getSelectionModel().getSelectedItem().toString();
        }
        else
        {
            try
            {
                byte[] boardSn = textFieldChip.getText().trim().getBytes(Charset.forName("UTF-8"));
                // Takes the digits after the last non-digit, as "SN0450" to 450 (an all-digit text
                // is used whole). Below 332 is ES, 332 to 382 ES2, 500 to 999 ES3, 1000 and up
                // PRD; 383 to 499 only warns and chip keeps its previous value.
                String snStr = (new String(boardSn, "UTF-8")).replaceAll(".*\\D(\\d*)", "$1");
                int snDigital = Integer.parseInt(snStr, 10);

                if (snDigital < 332)
                    chip = "ES";
                else if (snDigital < 383)
                    chip = "ES2";
                else if ((499 < snDigital) && (snDigital < 1000))
                    chip = "ES3";
                else if (999 < snDigital)
                    chip = "PRD";
                else
                    MsgBox.warnDialog("Warning", "The input serial number is not in the correct range.");
            }
            catch (UnsupportedEncodingException | NumberFormatException ex)
            {
                // A non-numeric or too-large serial only shows an error; the code below still
                // saves and closes with chip unchanged.
                MsgBox.errDialog("Error", "Please input correct serial number");
                AppMain.myLogger.severe(ex.toString());
            }
        }
        // The board combo is hidden, so this saves whichever revision initialize selected from
        // bts.ini.
        board = comboBoxBoard.getSelectionModel().getSelectedItem().toString();
        writeInifile();

        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    @FXML
    private void radioButtonVersionOnAction(ActionEvent event)
    {
        comboBoxChip.setDisable(false);
        textFieldChip.setDisable(true);
    }

    @FXML
    private void radioButtonSerialOnAction(ActionEvent event)
    {
        comboBoxChip.setDisable(true);
        textFieldChip.setDisable(false);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // Grouping makes the two radio buttons mutually exclusive; neither is selected here.
        ToggleGroup vsGroup = new ToggleGroup();
        radioButtonVersion.setToggleGroup(vsGroup);
        radioButtonSerial.setToggleGroup(vsGroup);

        labelBoard.setVisible(false);
        comboBoxBoard.setVisible(false);

        // Must run before the switches and the check box, which read the loaded values.
        readInifile();

        // Any other chip saved in bts.ini, e.g. "PRD-1" or "ES2" from a serial number, is shown as
        // saved, so OK keeps it. Without bts.ini the default "ES3" selects index 3, "HTPRD".
        switch (chip)
        {
            case "ES":
                comboBoxChip.getSelectionModel().select(0);
                break;
            case "LTPRD":
                comboBoxChip.getSelectionModel().select(2);
                break;
            default:
            case "HTPRD":
                if (new File("bts.ini").exists())
                    comboBoxChip.getSelectionModel().select(chip);
                else
                    comboBoxChip.getSelectionModel().select(3);
                break;
        }
        // "Rev B" and "Rev C" map to indexes 0 and 1; anything else, the default "Rev E3"
        // included, selects index 2.
        switch (board)
        {
            case "Rev B":
                comboBoxBoard.getSelectionModel().select(0);
                break;
            case "Rev C":
                comboBoxBoard.getSelectionModel().select(1);
                break;
            default:
            case "Rev D":
                comboBoxBoard.getSelectionModel().select(2);
                break;
        }

        // Mirrors buttonOKOnAction: the box is ticked unless visible is exactly "ON".
        checkBoxVisible.setSelected(!visible.equals("ON"));
    }

    @FXML
    private Button buttonClose;
    @FXML
    private RadioButton radioButtonVersion;
    @FXML
    private RadioButton radioButtonSerial;
    @FXML
    private ComboBox comboBoxChip;
    @FXML
    private ComboBox comboBoxBoard;
    @FXML
    private CheckBox checkBoxVisible;
    @FXML
    private TextField textFieldChip;
    @FXML
    private Button buttonOK;
    @FXML
    private AnchorPane anchorPaneTitle;
    @FXML
    private Label labelBoard;
}
