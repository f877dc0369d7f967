/*
 * Fills the About dialog when its FXML is loaded. initialize shows a build time taken from the jar
 * file's modification time and sets the tool version text by chip version. The two handlers close
 * the dialog or open the homepage in the system browser.
 */
package com.intel.bts;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;

// Controller class for "About Box" dialog
public class AboutBox implements Initializable{
    @FXML
    private Button buttonOK;

    @FXML
    private Hyperlink hyperLinkHomepage;

    @FXML
    private Label labelBuildTime;

    @FXML
    public Label labelQuatusVersion;

    @FXML
    private void buttonOKOnAction(ActionEvent event) {
        // The button's own window is the dialog stage, so no stage reference has to be stored.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    @FXML
    private void hyperLinkHomepageOnAction(ActionEvent event) {
        try {
            Desktop.getDesktop().browse(new URI("http://www.vendor.example"));
        }
        catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        File file =new File("bts.jar");
        // The path is relative to the working directory; a missing file gives 0, so the label then
        // shows the epoch.
        Long time=file.lastModified();
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Date.toString yields "day month dd hh:mm:ss zone year", so indexes 1, 2, 5 and 3 below
        // are month, day, year and time.
        String[] dateParts=cal.getTime().toString().split(" ");

        labelBuildTime.setText(String.format("Build Time: %s %s %s %s", dateParts[1], dateParts[2], dateParts[5], dateParts[3]));

        // For any other chip version the label keeps its FXML text.
        if ("LTPRD".equals(BtsView.chipVersion)) {
            labelQuatusVersion.setText("v18.0.1/b261");
        }
        else if ("HTPRD".equals(BtsView.chipVersion)) {
            labelQuatusVersion.setText(BtsView.quartusVersion);
        }
    }
}
