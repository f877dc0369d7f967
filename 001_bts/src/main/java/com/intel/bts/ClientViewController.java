/*
 * A JavaFX controller that runs each command typed in the field through ClientApp and appends "$
 * command" plus the result, or the IOException text, to the output area. The programmer button
 * gathers board info and picks the main JTAG cable. It opens the Programmer UI when a cable is
 * found, and warns otherwise. postInit must supply the ClientApp before either handler runs.
 */
package com.intel.bts;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

public class ClientViewController extends BorderPane implements Initializable {

	@FXML
	private TextArea textAreaOutput;

	@FXML
	public TextField textFieldCmd;	
	
	private ClientApp clientApp; 

	public void postInit(ClientApp cApp) {
		this.clientApp = cApp;
		textFieldCmd.requestFocus();
	}

	@FXML
	private void textFieldCmdOnAction (ActionEvent evt) {
		String resp = "";
		// The platform line separator ends each appended entry.
		String enter = System.getProperty("line.separator");
		try {
			resp = clientApp.runCmd(textFieldCmd.getText());
		} catch (IOException ex) {
			// The failure is logged, and the error text is shown in place of a result.
			AppMain.myLogger.severe(ex.toString());
			textAreaOutput.appendText("$ " + textFieldCmd.getText() + enter + ex.toString() + enter);
			return;
		}
		textAreaOutput.appendText("$ " + textFieldCmd.getText() + enter + resp + enter);
	}
	
	/**
	 * start Programmer UI
	 */
	@FXML
	private void buttonProgrammerOnAction(ActionEvent evt) throws IOException {
		// retrieve board information
	    JtagInfo jtagInfo = new JtagInfo(clientApp);
		jtagInfo.retrieveBoardsInfo();
		
		// get jtag cable and start programmer UI if a cable was found
        JtagSelector jtagSelector = new JtagSelector(clientApp);
		String jtagCableName = jtagSelector.getMainJtagCableName();
		
        // An empty name means no cable was found, so the programmer UI is not started.
        if (jtagCableName.isEmpty()) {
            MsgBox.warnDialog("Warning","No device detected");
            return;
        }
        AppMain.myLogger.info(String.format("Selected JTAG cable is: %s", jtagCableName));
        clientApp.setJtagCableName(jtagCableName);
        // start programmer UI
        @SuppressWarnings("unused")
        Programmer programmer = new Programmer(clientApp);
	}

	@FXML
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}
}
