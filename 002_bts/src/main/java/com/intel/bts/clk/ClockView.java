/*
 * Controller for the clock window, created by FXMLLoader when Clock loads ClockView.fxml; Clock
 * then fills in clock, bts and stageClock. It shows ten output frequencies, their enable states
 * and the VCO frequency of the Si5341 held in clock.si5341, which Clock.init assigns. The Default,
 * Read and Set buttons run their device work on a background Task, while Import and the combo
 * boxes run on the FX thread. Every path that changes the chip ends in updateSi5341, which reads
 * the registers and posts the control updates through Platform.runLater. The per-output controls
 * are found by name through reflection, so their names and public access must be kept.
 */
package com.intel.bts.clk;

import com.intel.bts.AppMain;
import com.intel.bts.BtsView;
import com.intel.bts.MsgBox;
import com.intel.bts.Si5341;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ClockView implements Initializable {

    // main members variable
	public Stage stageClock;
    /**
     * Set by Clock after loading, not injected by FXML.
     */
    public BtsView bts;
    public Clock clock;
    /**
     * Last register map file chosen; the next file chooser opens in its directory.
     */
    private File file;
    
    // definition for FXML
    @FXML
    public AnchorPane paneTitle;
    @FXML
    public TextArea textAreaMessage;
    @FXML
    public Button buttonMini;
    @FXML
    public Button buttonClose;
	/**
	 * textFieldOUT0..9 and comboBoxOUT0..9 are found with getClass().getField("textFieldOUT" +
	 * index), which sees only public fields, so renaming one or making it private makes the lookup
	 * throw NoSuchFieldException.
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
	 * Selection index 0 means the output is enabled and any other index means disabled;
	 * updateSi5341 selects 0 or 1.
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
	
    /**
     * Initialize(dummy). Function for interface
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * connect from main class
     *
     * @param cv
     */
    public void setClkView(Clock cv) {
        clock = cv;
    }

    /**
     * Event -- minimize button On Action
     *
     * @param event
     */
    @FXML
    private void buttonMiniOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Clock window minimize]");
        //get stage from this scene
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);    // and set minimize
    }

    /**
     * Event -- close button On Action
     *
     * @param event
     */
    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Clock window closing]");
        // get stage from this scene
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // clock.close() polls every 100 ms until Clock's init has finished, so this handler can
        // hold the FX thread until then.
        stage.close();    // and close window
		clock.close(); // clock session close
    }

    // set window position
    private double dragX;
    private double dragY;

    /**
     * Event -- title bar MouseDragged On Action
     *
     * @param event
     */
    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Stores the window position relative to the pointer, e.g. window x=100 pressed at screen
        // x=130 gives dragX=-30; dragging to 200 then places the window at 170, keeping the grab
        // point under the pointer.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    /**
     * Event -- buttonDefault On Action
     *
     * @param event
     */
    @FXML
    private void buttonDefault1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonDefault1 On Action]");
		stageClock.getScene().setCursor(Cursor.WAIT);
        // A cursor set in a button's style overrides the scene cursor while hovering it, so the
        // buttons get the wait cursor too.
        setButtonsStyle("-fx-cursor: wait");
        // The device access runs off the FX thread; updateSi5341 hands its control changes back
        // through Platform.runLater.
        Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
                // Calls readFromNVM on the chip, then updateSi5341 re-reads the registers and
                // refreshes the fields.
                clock.si5341.readFromNVM();
                updateSi5341(clock.si5341);
                return null;
            }
        };
        // Runs on the FX thread once call() returns normally.
        task.setOnSucceeded((e) -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    /**
     * Event -- buttonRead On Action
     *
     * @param event
     */
    @FXML
    private void buttonRead1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonRead1 On Action]");
		stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");

        Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
                // read real registers
                updateSi5341(clock.si5341);
                return null;
            }
        };
        task.setOnSucceeded((e) -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    /**
     * Event -- buttonSet On Action
     *
     * @param event
     */
    @FXML
    private void buttonSet1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonSet1 On Action]");
		stageClock.getScene().setCursor(Cursor.WAIT);
		setButtonsStyle("-fx-cursor: wait");

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    double clk0, clk1, clk2, clk3, clk4, clk5, clk6, clk7, clk8, clk9;
					// NumberFormat.parse reads the longest leading number and ignores trailing
					// text, so "100 MHz" gives 100.0, while text that does not start with a number
					// throws ParseException.
					clk0 = NumberFormat.getInstance().parse(textFieldOUT0.getText()).doubleValue();
					clk1 = NumberFormat.getInstance().parse(textFieldOUT1.getText()).doubleValue();
					clk2 = NumberFormat.getInstance().parse(textFieldOUT2.getText()).doubleValue();
					clk3 = NumberFormat.getInstance().parse(textFieldOUT3.getText()).doubleValue();
					clk4 = NumberFormat.getInstance().parse(textFieldOUT4.getText()).doubleValue();
					clk5 = NumberFormat.getInstance().parse(textFieldOUT5.getText()).doubleValue();
					clk6 = NumberFormat.getInstance().parse(textFieldOUT6.getText()).doubleValue();
					clk7 = NumberFormat.getInstance().parse(textFieldOUT7.getText()).doubleValue();
					clk8 = NumberFormat.getInstance().parse(textFieldOUT8.getText()).doubleValue();
					clk9 = NumberFormat.getInstance().parse(textFieldOUT9.getText()).doubleValue();
					// for debug
					AppMain.myLogger.info(String.format("Clock Plan(MHz): %.5f %.5f %.5f %.5f %.5f %.5f %.5f %.5f %.5f %.5f", clk0, clk1, clk2, clk3, clk4, clk5, clk6, clk7, clk8, clk9));
					// All ten frequencies are passed at once in MHz; the following updateSi5341
					// shows values read back from the chip rather than the typed text.
					clock.si5341.setCLKs(clk0, clk1, clk2, clk3, clk4, clk5, clk6, clk7, clk8, clk9);
                    updateSi5341(clock.si5341);
                } catch (ParseException | NumberFormatException ex) {
                    // show error dialog.
                    Platform.runLater(() -> {
                        // The dialog is posted to the FX thread because call() runs on the worker
                        // thread; the task still ends normally, so the cursor is restored.
                        MsgBox.errDialog("Error", "Input error value!\nYou should input digital number.");
                    });
                }
                return null;
            }
        };
        task.setOnSucceeded((e) -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();

    }

    /**
     * Event -- buttonImport On Action
     *
     * @param event
     */
    @FXML
    private void buttonImport1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- buttonImport1 On Action]");
        // Runs on the FX thread, because the file chooser must be shown from it, so the cursor
        // changes only take effect once the import returns.
        stageClock.getScene().setCursor(Cursor.WAIT);
        // import register data
        importSi5341RegMap(clock.si5341);
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }

    /**
     * OUT0 On Action
     * @param event
     */
    @FXML
    private void comboBoxOUT0OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Clock Event -- comboBoxOUT0 On Action]");
        // set clock enable/disable
		enableClockSetting(this, 0);
    }

	/**
	 * Each of these handlers differs from comboBoxOUT0OnAction only in the output index it passes.
	 */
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
     * For comboBox OnAction Event
     * Set clock enable/disable. If you set disable, here is an ask dialog.
	 * You can decide to set disable or not by pushing on OK/CANCEL button.
     */
	void enableClockSetting(ClockView controller, int index) {
		try {
			@SuppressWarnings("unchecked")
			ComboBox<String> comboBoxOUT = (ComboBox<String>) controller
					.getClass().getField("comboBoxOUT" + index).get(controller);

			// Index 0 of the combo box is taken as enabled.
			boolean enable = comboBoxOUT.getSelectionModel().getSelectedIndex() == 0;
			// Acts only when the selection differs from the chip's state, so the programmatic
			// select in updateSi5341, which also fires onAction, writes nothing.
			if (enable != clock.si5341.isOutEnabled(index)) {
				// you want disable clock?
				if (!enable) {
					// Only disabling asks for confirmation; enabling is applied at once.
					boolean result = MsgBox.confirmDialog("Clock disable",
							String.format(
									"Are you sure you want to disable clock%d output?",
									index));
					if (!result) {
						// Restores "enabled"; the onAction this fires is a no-op because the
						// selection matches the chip again.
						comboBoxOUT.getSelectionModel().select(0);
						return;
					}
				}
				// Writes the chip first, then greys out the frequency field of a disabled output
				// so it cannot be edited.
				clock.si5341.setOutEnable(index, enable);
				TextField textFieldOUT = (TextField) controller.getClass().getField("textFieldOUT"+index).get(controller);
				textFieldOUT.setDisable(!enable);
			}
		} catch (NoSuchFieldException | SecurityException
				| IllegalArgumentException | IllegalAccessException ex) {
            // A failed lookup only logs, leaving both the chip and the controls unchanged.
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Update register and controller.
     *
     * @param si5341
     */
    void updateSi5341(Si5341 si5341) {
        // The register read runs on the caller's thread: the task worker for Default, Read and
        // Set, the thread running Clock.init, or the FX thread for Import.
        si5341.readSi5341();
        // Controls may only be changed on the FX thread, so the updates are queued there after the
        // read.
        Platform.runLater(() -> {
			labelFvco1.setText(String.format("%.5f MHz", si5341.getFvco()));
			// Ten outputs, matching the suffixes 0..9 of the reflected field names.
			for (int i = 0; i < 10; i++) {
                try {
					boolean outEnable = si5341.isOutEnabled(i);
					 // update textField
					 TextField textFieldOUT = (TextField) this.getClass()
					 .getField("textFieldOUT"+i).get(this);
					 // Five decimals, e.g. 156.25 is shown as "156.25000".
					 textFieldOUT.setText(String.format("%.5f", si5341.getCLK(i)));
					 textFieldOUT.setDisable(!outEnable);
					 // update combobox
					 @SuppressWarnings("unchecked")
					 ComboBox<String> comboBoxOUT = (ComboBox<String>) this
					 .getClass().getField("comboBoxOUT" + i).get(this);
					 comboBoxOUT.getSelectionModel().select((outEnable) ? 0 : 1);
                } catch (IllegalArgumentException | IllegalAccessException
                        | NoSuchFieldException | SecurityException ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        });
    }

    /**
     * open chooser dialog and import data
     *
     * @param si5341
     */
    private void importSi5341RegMap(Si5341 si5341) {
        // create dialog
        // -- and set title
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Register Map File");
        // -- and set filter
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All files", "*.*"),
                new FileChooser.ExtensionFilter("Si5341 Register Map File", "*.txt")
        );
        // -- and set current directory
        if (file != null) {
            // Reopens in the folder of the last chosen file; before any choice it uses the working
            // directory.
            fileChooser.setInitialDirectory(file.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }
        // get file
        file = fileChooser.showOpenDialog(null);
        if (file != null) {
            AppMain.myLogger.info(String.format("You choose to import reg map file %s.", file.getName()));
            // import file
            boolean status = si5341.parseRegMapFile(file);
            // A failed parse warns and returns without refreshing the controls.
            if (!status) {
                final String msg = "Failed to import Si5341 Register Map!";
                Platform.runLater(() -> {
                    MsgBox.warnDialog("Warning", msg);
                });
                return;
            }
            // register map is imported successfully.
            final String msg = "Si5341 Register Map is imported successfully.";
            Platform.runLater(() -> {
                MsgBox.infoDialog("Information", msg);
            });
            // Refreshes the controls from the chip's registers after a successful import.
            updateSi5341(si5341);
        }
    }

    /**
     * Set style for all buttons.
     *
     * @param style
     */
    public void setButtonsStyle(String style) {
        // Covers the three buttons whose handlers start background tasks.
        buttonDefault1.setStyle(style);
        buttonRead1.setStyle(style);
        buttonSet1.setStyle(style);
    }

}
