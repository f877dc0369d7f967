/*
 * Starts and runs the board test GUI. A splash stage shows while a background task connects to the
 * server and reads board information; startMainStage then picks the JTAG cable, finds the MAX and
 * FPGA device indexes and opens the window for the app type. In the main window path, initBts
 * registers modules grouped by FPGA image type, detects the image loaded on the FPGA, reshapes the
 * tabs and starts only the group for that image. Programming actions rebuild the connection and
 * schedule restart, which closes everything, reconnects and runs initBts again. clientApp,
 * fpgaImageType, bmArrayLists and the module fields are shared state that these paths replace in
 * place.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Handler;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class BtsView implements ProgrammerCallback {

	/**
	 * Starts as BTS but the constructor overwrites it with the static BtsApp.appType, which
	 * decides which window startMainStage opens.
	 */
	public BtsApp.AppType appType = BtsApp.AppType.BTS;
	public String boardVersion="Rev B";
	/**
	 * Static, so the value the constructor copies from the app is seen by every user of the class.
	 */
	public static String chipVersion="ES";
	public static String quartusVersion="23.3.0.104";
	public static int boardPowerVer;
	public int chipMfrID;
	/**
	 * Passed to each new ClientApp before connect, both at start-up and in reconnect, so device
	 * matching stays the same across reconnects.
	 */
	private String fpgaNameRegex = ".*ND.*|.*0DD.*|1S.*";
	public ClientApp clientApp = null;
	public HeartBeat heartBeat;

	private Pane vBoxSplashLayout;
	private ProgressBar progressBarLoading;
	private Label labelLoadingText;
	private static final int SPLASH_WIDTH = 500;
	private static final int SPLASH_HEIGHT = 230;

	public int fpgaIndex;
	public int maxIndex;
	public ProgrammerApp.ImageType fpgaImageType = ProgrammerApp.ImageType.UNKNOWN;
	public SysInfo sysInfo;
	
	public Gpio gpio;
	private QSFP qsfp0;
	private QSFP qsfp1;
	private SFP sfp;
	private MXP mxp;
	private PCIe pcie;
	private FMCA fmca;
	private CMOSA cmosa;
	private FMCB fmcb;
	private CMOSB cmosb;
	public Dram ddr3;
	public Dram ddr4;

	public SetSysInfo setSysInfo;
	public UsbSideBus usbSideBus;

	/**
	 * One inner list per distinct image type, each holding the modules registered for that type.
	 * The argument is only an initial capacity, so the list starts empty; reinit replaces it so a
	 * restart does not append to the previous session's groups.
	 */
	private ArrayList<ArrayList<BtsModule>> bmArrayLists = new ArrayList<>(ProgrammerApp.ImageType.UNKNOWN.ordinal());
	private InstanceChecker btsInstanceChecker;
	public ProgrammerApp programmer;
	public PowerView powerView;
	public ClockView clockView;
	public boolean proMode = false;

	public MasterService sysMasterService;
	public boolean doFpgaReset = false;

	/**
	 * Kept in step with rectangles: every highlighted button has one overlay rectangle in
	 * boardImgPane, and clearCssforPictureButton empties both together.
	 */
	public ArrayList<Button> pictureButtons = new ArrayList<>();
	public ArrayList<Rectangle> rectangles = new ArrayList<>();

	public BtsViewController bvController;
	public Scene sceneMain;

    public boolean warningEnabled = true;
	
	public static final boolean useOpenCore = false;	
	/**
	 * Refreshed by checkI2cEnabled; it stays false until a read of the MAX flag succeeds.
	 */
	public static boolean isI2cEnabled = false;
	
	/**
	 * Replaced by the app's value only when both chip and board were supplied; applied to the
	 * shell after every connect.
	 */
	public String jtagFreq = "16M";
	
    /**
     * Callback that showSplash runs once the init task reaches SUCCEEDED.
     */
    public interface InitEndHandler {
        void end();
    }

	/**
	 * The number is the tab's position in tabPaneMain, not the enum order: MXP, PCIE, QSFP_SFP,
	 * FMCA and FMCB all share the XCVR tab at 3, and DDR3 and DDR4 share the DRAM tab at 4, so
	 * code that enables tabs must use getIndex. ordinal() only matches getIndex for HOME and
	 * SYSINFO.
	 */
	public enum TabName {
		HOME (0),
		SYSINFO (1),
		GPIO (2),
		MXP(3),
		PCIE(3),
		QSFP_SFP(3),
		FMCA(3),
		FMCB(3),
		DDR3(4),
		DDR4(4),
		BUP (5),
		SETSYSINFO(6),
		SIDEBUS(7);
		private final int tabIndex;
		TabName(int index) {tabIndex = index;}
		public int getIndex() {return tabIndex;}
	}

	/**
	 * Version strings and the JTAG frequency are taken from the app only when both chip and board
	 * are set; if either is null the defaults above stay and nothing is logged.
	 */
	public BtsView(BtsApp app)
	{
		appType = BtsApp.appType;
		if (null == app.chip || null == app.board)
			;
		else {
			jtagFreq = app.jtagFreq;
			chipVersion = app.chip;
			boardVersion = app.board;
			quartusVersion = app.quartus;
			AppMain.myLogger.info(String.format("Board version: %s, chip version: %s", boardVersion, chipVersion));
		}
	}
	
	/**
	 * Builds the splash layout and an init task that runs on a worker thread. The task connects to
	 * the server, sets the JTAG clock and reads board info, reporting each step through
	 * updateMessage; a connection failure shows a dialog and ends the process. Success hands
	 * control to startMainStage through the splash listener.
	 */
	public void initialize() {	
	    ImageView imageViewSplash = new ImageView(new Image(this.getClass().getResourceAsStream("res/Splash.jpg")));
		progressBarLoading = new ProgressBar(-1.0);
		progressBarLoading.setPrefWidth(SPLASH_WIDTH-20);
		progressBarLoading.setPrefHeight(5);
        labelLoadingText = new Label("Wecolme to use Board Test System!");
        labelLoadingText.setTextFill(Color.WHITE);
        labelLoadingText.setStyle("-fx-padding: 2 0 2 5");

        vBoxSplashLayout  = new VBox();
        vBoxSplashLayout.getChildren().addAll(imageViewSplash, progressBarLoading, labelLoadingText);
		labelLoadingText.setAlignment(Pos.CENTER);
        vBoxSplashLayout.getStyleClass().add("splashPane");
        vBoxSplashLayout.setEffect(new DropShadow());
        final Task<Boolean> initTask = new Task<Boolean>() {
			@Override protected Boolean call() {
	    		updateMessage("Set up connection to System Console server...");
	             try {
	            	 clientApp = new ClientApp();
	            	 clientApp.setFpgaNameRegex(fpgaNameRegex);
	            	 clientApp.connect();
					 CommandShell.setJtagClock(jtagFreq);
	             } catch (IOException ex) {
	                 MsgBox.exceptDialog("Exception", null, "Failed to connect to System Console Server", ex);
	         		 AppMain.myLogger.severe(ex.toString());
	                 System.exit(0);
	         		 return false;
	             }

	    		updateMessage("Retrieve board information...");
	            JtagInfo jtagInfo = new JtagInfo(clientApp);
	    		jtagInfo.retrieveBoardsInfo();
	    		
	    		updateMessage("Starting main stage...");
				return true;
			}
		};
		// showSplash is called before the thread starts so the state listener and label binding
		// are in place before the task can report SUCCEEDED; started the other way round, a fast
		// task could finish unseen and the main stage would never open.
		showSplash(new Stage(), initTask, () -> startMainStage());
		new Thread(initTask).start();
	}

	/**
	 * Binds the label to the task message and, on SUCCEEDED, fades the splash out over 0.2 s and
	 * hides it when the fade finishes. The handler runs right after play() is called, not after
	 * the fade, so the main stage opens while the splash is still fading. Centring example: a
	 * 1920x1080 primary screen at origin gives x = 960 - 250 = 710 and y = 540 - 115 = 425.
	 */
	private void showSplash(final Stage stageSplash, Task<?> task, InitEndHandler initEndHandler) {
        labelLoadingText.textProperty().bind(task.messageProperty());
        task.stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                stageSplash.toFront();
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(0.2), vBoxSplashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(actionEvent -> stageSplash.hide());
                fadeSplash.play();
                initEndHandler.end();
            }
        });

        Scene splashScene = new Scene(vBoxSplashLayout, Color.TRANSPARENT);
        splashScene.getStylesheets().add(this.getClass().getResource("css/ControlStyle.css").toExternalForm());

        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        stageSplash.getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
        stageSplash.setScene(splashScene);
        stageSplash.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        stageSplash.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
        stageSplash.initStyle(StageStyle.TRANSPARENT);
        stageSplash.show();
    }

    /**
     * An empty cable name clears startFlag, skips device detection and the heartbeat, and later
     * leads to the connection-failure text. Otherwise, for all types but CLK and PWR, the FPGA
     * index is taken from the first FPGA entry.
     */
    private void  startMainStage() {
		boolean startFlag = true;
		JtagSelector jtagSelector = new JtagSelector(clientApp);
		String jtagCableName = jtagSelector.getMainJtagCableName();
		if (jtagCableName.isEmpty()) {
			startFlag = false;
		} else {
    		AppMain.myLogger.info(String.format("Selected JTAG cable is: %s", jtagCableName));
			clientApp.setJtagCableName(jtagCableName);
			if (BtsApp.appType != BtsApp.AppType.CLK && BtsApp.appType != BtsApp.AppType.PWR) {
				try {
					// Equal device and MAX list sizes mean every device found on the chain is a
					// MAX, so there is no FPGA and the process exits with -2; an empty FPGA list
					// exits with -3.
					if(clientApp.getMainBoardInfo().getDeviceInfoArray().size() == clientApp.getMainBoardInfo().getMaxInfoArray().size()) {
		            	MsgBox.errDialog("Error", "FPGA is not detected in the Jtag Chain.");
			           	clientApp.tearDown();
		                System.exit(-2);
					} else if (clientApp.getMainBoardInfo().getFpgaInfoArray().isEmpty()) {
		            	MsgBox.errDialog("Error", String.format("FPGA is mismatched."));
			           	clientApp.tearDown();
		                System.exit(-3);
					} else
						fpgaIndex = clientApp.getMainBoardInfo().getFpgaInfoArray().get(0).getDeviceIndex();
				} catch (Exception ex) {
					AppMain.myLogger.severe(ex.toString());
				}
			} 

		    // maxIndex must be set before checkI2cEnabled, which opens its service on that index.
		    maxIndex = clientApp.getMainBoardInfo().getMaxInfoArray().get(0).getDeviceIndex();
    		AppMain.myLogger.info(String.format("System MAX on index %d, FPGA device on index %d", maxIndex, fpgaIndex));
    		
    		checkI2cEnabled();
    		heartBeat = new HeartBeat(this);
    		heartBeat.init();
		}
		
		try {
			// Without a cable the connection is torn down first, but the views below are still
			// built so the user sees the failure.
			if (!startFlag) {
				clientApp.tearDown();
			}
			// CLK and PWR build their own view and return, deferring init with runLater when a
			// controller exists. PTA with a cable opens the production test window and returns;
			// PTA without one falls through into PRO and default, setting proMode and showing the
			// main window with the error text.
			switch (appType) {
			case CLK:
				clockView = new ClockView(this, true, startFlag);
				if (startFlag && null != clockView.clkController)
					Platform.runLater(()->{clockView.init();});
				return;
			case PWR:
				powerView = new PowerView(this, true, startFlag);
				if (startFlag && null != powerView.pwrController)
					Platform.runLater(()->{powerView.init();});
				return;
			case PTA:
				if (startFlag) {
					programmer = new ProgrammerApp(this, this);
		    		programmer.getBoardIndexInfo();
			        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ProductionTest.fxml"));
			        Parent root = loader.load();
			        ProductionTestController ctrl = loader.getController();
			        ctrl.btsView = this;
			        ctrl.cfgInit();
			        
			        Scene scene = new Scene(root);
			        Stage stage = new Stage(StageStyle.UNDECORATED);
					stage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/pta-w.png")));
			        stage.setScene(scene);
			        stage.show();
			        return;
				}
			// Sets proMode and falls through to default, which builds the same main window with a
			// PRO title.
			case PRO:
				proMode = true;
			default:
		        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("BtsView.fxml"));
		        Parent root = loader.load();
		        bvController = loader.getController();
		        bvController.btsView = this;
				if(proMode) {
					bvController.labelBtsTitle.setText("Board Test System (PRO)");
				}
				Stage stage = new Stage(StageStyle.UNDECORATED);
				stage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
				sceneMain = new Scene(root);
				stage.setScene(sceneMain);
				stage.show();

				// Only one main instance may be registered; if registration fails the connection
				// is torn down and the process exits. initBts is queued with runLater so the
				// window appears before the slow initialisation runs.
				if (startFlag) {
					programmer = new ProgrammerApp(this, this);
		    		programmer.getBoardIndexInfo();
					btsInstanceChecker = new InstanceChecker(this, InstanceChecker.GuiType.BTS);
					if (!btsInstanceChecker.registerInstance()) {
		    			clientApp.tearDown();
		    			System.exit(0);
		    		    }
					
					resetView();
	    			bvController.textAreaMain.setText("Connecting to the target...\n\r");
	        		Platform.runLater(() -> {initBts();});
				} else {
	    			bvController.textAreaMain.setText("No USB Blaster is detected or selected.\r\nPlease check connections and restart the program.");
	    			MsgBox.errDialog("Error", null, "Board connection fails!",
	    					"Please check with the following methods:\n"
	    							+ "-Ensure your computer is connected to the right board with USB cable.\n"
	    							+ "-Type \"jtagconfig --debug\" in NIOS command shell, ensure both system MAX and FPGA are on JTAG chain.\n"
	    							+ "-Restart this application.");
				}
				break;
			}
		} catch (IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
	}

	/**
	 * Shuts down in dependency order: power and clock views through their close buttons, the
	 * heartbeat, then the modules, which also unregisters the instance. The pending reset must use
	 * sysInfo before stopSysInfo clears it; the flag is cleared first so the reset runs once. The
	 * client is torn down last.
	 */
	public void closeConnections() {
		try {
			if(null != powerView)
				powerView.pwrController.buttonClose.fire();
			if(null != clockView)
				clockView.clkController.buttonClose.fire();
			if(null != heartBeat)
				heartBeat.close();
			stopModules();
			if(doFpgaReset) {
				doFpgaReset=false;
				sysInfo.sReset();
			}
			stopSysInfo();
			if (null != clientApp) {
				clientApp.tearDown();
				clientApp.killJavaProcess();
			}
		} catch (IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
	}

	/**
	 * Closes every handler on the shared logger without removing it, so later log calls still
	 * reach closed handlers.
	 */
	public void closeLogHandler() {
		for (Handler h : AppMain.myLogger.getHandlers())
			h.close();
    }

	/**
	 * Shows a wait cursor, closes all connections and calls reinit; initBts runs only when reinit
	 * succeeds. The default cursor comes back whatever the outcome, and the result tells the
	 * caller whether the board came back.
	 */
	public boolean restart() {
		sceneMain.setCursor(Cursor.WAIT);
		AppMain.myLogger.info("Application restarting...");
		bvController.changeConnectionStatusDisplay(false);
		closeConnections();
		boolean status = reinit();
		if(status) {
			initBts();
			bvController.changeConnectionStatusDisplay(true);
		}
		sceneMain.setCursor(Cursor.DEFAULT);
		return status;
	}
	
	/**
	 * Keeps the cable name from the current client, then builds a fresh client with the same
	 * regex, cable and JTAG clock and reads board info again. With at least one board it rebuilds
	 * the programmer, rechecks I2C and starts a new heartbeat, returning true. No boards shows the
	 * failure text, plus a dialog when warnings are enabled; both that case and an IOException
	 * return false.
	 */
	public boolean reconnect() {
		try {
			String jtagCableName = clientApp.getJtagCableName();
			clientApp = new ClientApp();
			clientApp.setFpgaNameRegex(fpgaNameRegex);
			clientApp.connect();
			clientApp.setJtagCableName(jtagCableName);
			CommandShell.setJtagClock(jtagFreq);
			JtagInfo jtagInfo = new JtagInfo(clientApp);
			jtagInfo.retrieveBoardsInfo();
			if (!clientApp.getBoardInfoArray().isEmpty()) {
				programmer = new ProgrammerApp(this, this);
				programmer.getBoardIndexInfo();
				checkI2cEnabled();
				heartBeat = new HeartBeat(this);
                heartBeat.init();
				return true;
			} else {
    			bvController.textAreaMain.setText("No USB Blaster is detected or selected.\r\nPlease check connections and restart the program.");
        		if(warningEnabled) {
        			MsgBox.errDialog("Error", null, "Board connection fails!",
        					"Please check with the following methods:\n"
    							+ "-Ensure your computer is connected to the right board with USB cable.\n"
    							+ "-Type \"jtagconfig --debug\" in NIOS command shell, ensure both system MAX and FPGA are on JTAG chain.\n"
    							+ "-Restart this application.");
        		}
			}
		} catch (IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
		return false;
	}
	
	/**
	 * Reconnects, then registers the instance again; a failed registration tears the new client
	 * down and returns false. The fresh module list is needed because initBts registers new
	 * modules, which would otherwise be grouped with the closed ones and started twice.
	 */
	private boolean reinit() {
		boolean status = reconnect();
		if(!status)
			return false;
 		btsInstanceChecker = new InstanceChecker(this, InstanceChecker.GuiType.BTS);
 		if (!btsInstanceChecker.registerInstance()) {
			try {
				clientApp.tearDown();
			} catch (IOException ex) {
				AppMain.myLogger.severe(ex.toString());
			}
			return false;
		}
		bmArrayLists = new ArrayList<>(ProgrammerApp.ImageType.UNKNOWN.ordinal());
		return true;
	}

	/**
	 * Reverts each highlighted button to the hidden animated style at opacity 0 and removes its
	 * overlay rectangle from the board image pane.
	 */
	public void clearCssforPictureButton(){
		for (Button button : pictureButtons) {
			button.getStyleClass().remove("runningButton");
			button.getStyleClass().add("aniBtn");
			button.setStyle("-fx-opacity:0.0");
		}
		pictureButtons.clear();

		rectangles.stream().forEach(rec -> {
			bvController.boardImgPane.getChildren().remove(rec);
		});
		rectangles.clear();
	}

	/**
	 * Clears the old highlight first, so after the call only the given buttons are highlighted.
	 * Each rectangle takes the button's layout position and current size, with a blurred yellow
	 * 6-pixel outline.
	 */
	public void changeCssforPictureButton(ArrayList<Button> buttons) {
		clearCssforPictureButton();

		for (Button button : buttons) {
			button.getStyleClass().remove("aniBtn");
			button.getStyleClass().add("runningButton");
			button.setStyle("-fx-opacity:1.0");
					
			Rectangle rec = new Rectangle(button.getLayoutX(), button.getLayoutY(), button.getWidth(), button.getHeight());
			rec.setStroke(Color.YELLOW);
			rec.setStrokeWidth(6);
			rec.setFill(Color.TRANSPARENT);
			rec.setEffect(new GaussianBlur());
	
			bvController.boardImgPane.getChildren().add(rec);
			rectangles.add(rec);
			pictureButtons.add(button);
		}
	}

	/**
	 * Maps the current image type to the board picture button to highlight; DDR3 and DDR4 share
	 * the DRAM button, and any type not listed gives an empty list, which just clears the
	 * highlight.
	 */
	private void setBoardPic(){
		ArrayList<Button> buttons = new ArrayList<>();
		switch (fpgaImageType) {
			case CONFIG:
				buttons.add(bvController.buttonGPIOPushButton);
				break;
			case QSFP_SFP:
				buttons.add(bvController.buttonQSFP0);
				break;
			case PCIE:
				buttons.add(bvController.buttonPCIE);
				break;
			case FMCA:
				buttons.add(bvController.buttonFMCA);
				break;
			case FMCB:
				buttons.add(bvController.buttonFMCB);
				break;
			case MXP:
				buttons.add(bvController.buttonMXP);
				break;
			case DDR3:
			case DDR4:
				buttons.add(bvController.buttonDRAM);
				break;
			default:
				break;
		}
		changeCssforPictureButton(buttons);
	}

	
	/**
	 * Disables every tab, then re-enables only HOME and SYSINFO and selects HOME. It also restores
	 * the XCVR and DRAM tab titles and shows the XCVR widgets that updateView or the FMC port
	 * handlers may have hidden.
	 */
	public void resetView(){
		int tabCnt = bvController.tabPaneMain.getTabs().size();
		for(int i=0;i<tabCnt;i++){
			bvController.tabPaneMain.getTabs().get(i).disableProperty().setValue(true);
		}
		
		bvController.tabPaneMain.getTabs().get(TabName.HOME.ordinal()).disableProperty().setValue(false);
		bvController.tabPaneMain.getTabs().get(TabName.SYSINFO.ordinal()).disableProperty().setValue(false);
		
		bvController.tabPaneMain.getSelectionModel().select(TabName.HOME.ordinal());
		
		bvController.tabXcvr.setText("XCVR");
		bvController.tabDram.setText("DRAM");
		bvController.radioButtonPort1.setSelected(true);
		
		bvController.radioButtonPort2.setVisible(true);
		bvController.progressBarXcvrRx.setVisible(true);
		bvController.progressBarXcvrTx.setVisible(true);
		bvController.labelXcvrRx.setVisible(true);
		bvController.labelXcvrTx.setVisible(true);
		bvController.labelXcvrRxRatio.setVisible(true);
		bvController.labelXcvrTxRatio.setVisible(true);
		
		bvController.buttonXcvrPma.setVisible(true);
	}

	/**
	 * The separator goes before the message, so each message starts on its own line.
	 */
	public void addMsgOnMainTextArea(String message){
		bvController.textAreaMain. appendText(System.getProperty("line.separator"));
		bvController.textAreaMain.appendText(message);
	}

	/**
	 * Menu items follow proMode. All three port radio buttons are made visible and relabelled,
	 * then each image type hides the ones it does not use. DRAM settings differ by type: DDR3 sets
	 * the slider maximum to 8 with a 2GB end label, DDR4 sets 9 with 4GB and shows the size
	 * warning.
	 */
	public void updateView(ProgrammerApp.ImageType imageType) {
		bvController.menuProgram.setVisible(proMode);
		bvController.lineMenu0.setVisible(proMode);
		if(!proMode && bvController.tabPaneMain.getTabs().contains(bvController.tabBup)) {
			// Removes the tabs at positions 5 and 6 (end index exclusive), the BUP and SETSYSINFO
			// positions in TabName, when not in PRO mode. Only the first start finds them there;
			// the EEPROM tab, once added, sits at position 5 after them.
			bvController.tabPaneMain.getTabs().remove(5, 7);			
		}
		bvController.buttonXcvrErrControlInfo.setVisible(true);
		bvController.radioButtonPort1.setVisible(true);
		bvController.radioButtonPort2.setVisible(true);
		bvController.radioButtonPort3.setVisible(true);
		switch (imageType) {
		case QSFP_SFP:
			bvController.tabXcvr.setText("QSFP/SFP");
			bvController.radioButtonPort1.setText("QSFP0 x4");
			bvController.radioButtonPort2.setText("QSFP1 x4");
			bvController.radioButtonPort3.setText("SFP");
			break;
		case PCIE:
			bvController.tabXcvr.setText("PCIE");
			bvController.radioButtonPort1.setText("PCIe x16 Gen3");
			bvController.radioButtonPort2.setVisible(false);
			bvController.radioButtonPort3.setVisible(false);
			break;
		case FMCA:
			bvController.tabXcvr.setText("FMCA");
			bvController.radioButtonPort1.setText("XCVR");
			bvController.radioButtonPort2.setText("CMOS");
			bvController.radioButtonPort3.setVisible(false);
			break;
		case FMCB:
			bvController.tabXcvr.setText("FMCB");
			bvController.radioButtonPort1.setText("XCVR");
			bvController.radioButtonPort2.setVisible(false);
			bvController.radioButtonPort3.setVisible(false);
			break;
		case MXP:
			bvController.tabXcvr.setText("MXP");
			bvController.radioButtonPort1.setText("MXP x4");
			bvController.radioButtonPort2.setVisible(false);
			bvController.radioButtonPort3.setVisible(false);
			break;
		case DDR3:
			bvController.tabDram.setText("DDR3");
			bvController.sliderDramAddr.setMax(8);
			bvController.labelDramAddrHigh.setText("2GB");
			bvController.labelDramNoteCard.setText("Make sure DDR3 daughter card is installed.");
			bvController.labelDramNoteSize.setVisible(false);
			break;
		case DDR4:
			bvController.tabDram.setText("DDR4");
			bvController.sliderDramAddr.setMax(9);
			bvController.labelDramAddrHigh.setText("4GB");
			bvController.labelDramNoteCard.setText("Make sure DDR4 daughter card is installed.");
			bvController.labelDramNoteSize.setText("Don't move slider to 4GB when daughter card is 2GB size.");
			bvController.labelDramNoteSize.setVisible(true);
			break;
		default:
			break;
		}		
	}

	/**
	 * Finds the group by comparing with the first module's image type and appends there; an unseen
	 * type starts a new group at the end. Groups are created holding one module, so get(0) never
	 * fails, and there is at most one group per type.
	 */
	private void registerModule(BtsModule module) {
		for (int i = 0; i < bmArrayLists.size(); ++i) {
			if (bmArrayLists.get(i).get(0).getFpgaImageType().equals(module.getFpgaImageType())) {
				bmArrayLists.get(i).add(module);
				return;
			}
		}

		ArrayList<BtsModule> bmArrayList = new ArrayList<>();
		bmArrayList.add(module);
		bmArrayLists.add(bmArrayList);
	}

	/**
	 * Inits each module of the matching group in registration order; each success enables its tab
	 * by TabName index, and only the first success selects that tab and highlights the board
	 * picture. break leaves only the inner loop, but since registerModule keeps one group per type
	 * no other group matches. For a known type the final message replaces the last "Initializing"
	 * text.
	 */
	private void startModules(ProgrammerApp.ImageType imageType) {
		boolean selectTabFlag = true;
		for (int i = 0; i < bmArrayLists.size(); ++i) {
			ArrayList<BtsModule> bmArrayList = bmArrayLists.get(i);
			if (bmArrayList.get(0).getFpgaImageType().equals(imageType)) {
				for (BtsModule btsModule : bmArrayList) {
					
					bvController.textAreaMain.setText("Initializing " + btsModule.getTabName().toString().toLowerCase() + " module...");
					// A failed init closes every module of the current image type, resets the view
					// and drops the instance registration; the rest of the group is not started.
					if (!btsModule.init()) {
						stopModules();
						String msg = String.format("Failed to initialize module %s.%nPlease try to reprogram the design image or restart BTS GUI.", btsModule.getClass().getName());
						if (warningEnabled)
							MsgBox.warnDialog("Warning", msg);
						AppMain.myLogger.severe(msg);
						break;
					}else{
						bvController.tabPaneMain.getTabs().get(btsModule.getTabName().getIndex()).disableProperty().setValue(false);
						if (selectTabFlag){
							bvController.tabPaneMain.getSelectionModel().select(btsModule.getTabName().getIndex());
							setBoardPic();
							selectTabFlag = false;
						}
					}
				}
			}
		}
		if (ProgrammerApp.ImageType.UNKNOWN != imageType)
			bvController.textAreaMain.setText(String.format("Detected %s on FPGA.", imageType.getImageName()));
	}

	/**
	 * Resets the tabs, then closes only the modules in the group for the current fpgaImageType
	 * field; since initBts sets that field before starting modules, this is the group that was
	 * started. The checker is nulled after unregistering so a second call does not unregister
	 * again.
	 */
	private void stopModules() {
		resetView();
		for (int i = 0; i < bmArrayLists.size(); ++i) {
			ArrayList<BtsModule> bmArrayList = bmArrayLists.get(i);
			if (bmArrayList.get(0).getFpgaImageType().equals(fpgaImageType)) {
				for (BtsModule btsModule : bmArrayList)
					btsModule.close();
			}
		}
		if (null != btsInstanceChecker) {
			btsInstanceChecker.unregisterInstance();
			btsInstanceChecker = null;
		}
	}
		
	/**
	 * Creates a new SysInfo each call and keeps its master service for other users. flashImage and
	 * setupBupEnvironment call it on the new client so closeConnections has a sysInfo for the
	 * pending reset.
	 */
	private void startSysInfo() {
		sysInfo = new SysInfo(this);
		sysInfo.init();
		sysMasterService = sysInfo.getMasterService();
	}
	
	private void stopSysInfo() {
		if (null != sysInfo) {
			sysInfo.close();
			sysInfo = null;
		}
	}

	/**
	 * Builds a fresh instance of every module, replacing the fields that the port selection
	 * methods read, and registers each by its image type. SetSysInfo exists only in PRO mode.
	 */
	private void registerAllModules() {
		gpio = new Gpio(this);
		registerModule(gpio);
		qsfp0 = new QSFP(this, 0);
		registerModule(qsfp0);
		qsfp1 = new QSFP(this, 1);
		registerModule(qsfp1);
		sfp = new SFP(this);
		registerModule(sfp);
		pcie = new PCIe(this);
		registerModule(pcie);
		fmca = new FMCA(this);
		registerModule(fmca);
		fmcb = new FMCB(this);
		registerModule(fmcb);
		mxp = new MXP(this);
		registerModule(mxp);
		cmosa = new CMOSA(this); 
		registerModule(cmosa);
		cmosb = new CMOSB(this);
		registerModule(cmosb);
		ddr3 = new Dram(this, ProgrammerApp.ImageType.DDR3);
		registerModule(ddr3);
		ddr4 = new Dram(this, ProgrammerApp.ImageType.DDR4);
		registerModule(ddr4);
		if(proMode) {
			setSysInfo = new SetSysInfo(this);
			registerModule(setSysInfo);
		}
	}

	/**
	 * Order matters: modules must be registered and SysInfo started before detection, and the view
	 * is shaped for the detected type before any module starts. Modules start only when loadDesign
	 * accepts the running design; otherwise the user is told to reconfigure or restore.
	 */
	private void initBts() {
    	registerAllModules();
    	startSysInfo();
    	
    	DesignDetection designDetection = new DesignDetection(this, bvController.textAreaMain);
    	fpgaImageType = designDetection.readFpgaImageType();
		updateView(fpgaImageType);
		bvController.changeConnectionStatusDisplay(true);
		
		if (designDetection.loadDesign(fpgaImageType))
			startModules(fpgaImageType);
		else {
			bvController.textAreaMain.setText(String.format("Detected %s on FPGA.", fpgaImageType.getImageName()));
			if (warningEnabled)
				MsgBox.warnDialog("Warning", "The design running on device is incompatible with related design within image folder.\n"
                    + "Please reconfigure device through \"Configure\" menu or do factory restore through \"Restore\" menu.");
		}
	}

	/**
	 * On successful programming the restart is queued with runLater rather than called here, so
	 * this call returns before the connection is closed and rebuilt.
	 */
	public void configureImage(ProgrammerApp.ImageType type) {
		boolean status = programmer.startProgramming(type, false);
		if (status) {
			bvController.textAreaMain.setText("Reinitialize BTS ...");
			Platform.runLater(()->{restart();});
		}
	}
	
	/**
	 * A flag of 0 only reports success. Any other flag rebuilds the client with the saved cable
	 * name and board info array, skipping board detection, starts SysInfo on it and sets
	 * doFpgaReset so the next closeConnections resets the device before the queued restart.
	 */
	public void flashImage(ProgrammerApp.ImageType type, int flag) {
		boolean status = programmer.startProgramming(type, false);
		if (status) {
			if(flag == 0) {
				bvController.textAreaMain.setText("Program Flash successfully!");
			} else {
				bvController.textAreaMain.setText("Reconnecting to the target...\n\r");
				String jtagCableName = clientApp.getJtagCableName();
				ArrayList<BoardInfo> boardInfoArray = clientApp.getBoardInfoArray();
				try {
					clientApp = new ClientApp();
					clientApp.connect();
					clientApp.setJtagCableName(jtagCableName);
					clientApp.setBoardInfoArray(boardInfoArray);
				} catch (IOException ex) {
					AppMain.myLogger.severe(ex.toString());
				}
				startSysInfo();
	    		doFpgaReset = true; 
				bvController.changeConnectionStatusDisplay(false);
				bvController.textAreaMain.setText("Reinitialize BTS ...");
				Platform.runLater(()->{restart();});
			}
		}

	}
	
	/**
	 * When the running image is BUP or CONFIG, a DUMMY image is programmed first and its result is
	 * not checked. The CFI image is then written and the MAX reprogrammed; only when both succeed
	 * is the client rebuilt, SysInfo started and a reset-and-restart queued. Each step overwrites
	 * the text area message.
	 */
	public void setupBupEnvironment() {
		if (fpgaImageType == ProgrammerApp.ImageType.BUP || fpgaImageType == ProgrammerApp.ImageType.CONFIG) {
			bvController.textAreaMain.setText("Current design occupies flash interface.\n\rMust reconfigure with none flash interface design...");
			programmer.startProgramming(ProgrammerApp.ImageType.DUMMY, true);
		}

		bvController.textAreaMain.setText("Program image to flash !\n\rPlease wait about 10 miniutes...");
		boolean status = programmer.startProgramming(ProgrammerApp.ImageType.CFI, true);
		if (status) { 
			bvController.textAreaMain.setText("Reconfigure System MAX-V...");
	   		status = programmer.startProgramming(ProgrammerApp.ImageType.MAX, true);
	   			   		
	   		if (status) {
				bvController.textAreaMain.setText("System Reseting...");
				String jtagCableName = clientApp.getJtagCableName();
				ArrayList<BoardInfo> boardInfoArray = clientApp.getBoardInfoArray();
				try {
					clientApp = new ClientApp();
					clientApp.connect();
					clientApp.setJtagCableName(jtagCableName);
					clientApp.setBoardInfoArray(boardInfoArray);
				} catch (IOException ex) {
					AppMain.myLogger.severe(ex.toString());
				}
				startSysInfo();
				bvController.textAreaMain.setText("Reconnecting to the target...\n\r");
	    		doFpgaReset = true;
	    		Platform.runLater(()->{restart();});
	    		
	   		}
		}
	}

	/**
	 * Uses the same DUMMY pre-step as setupBupEnvironment, then writes the CFI image. Success only
	 * shows a dialog and power-cycle instructions; no restart is queued.
	 */
	public void flashFactoryRecovery(FactoryRestore factory) {
		if (fpgaImageType == ProgrammerApp.ImageType.BUP || fpgaImageType == ProgrammerApp.ImageType.CONFIG) {
			bvController.textAreaMain.setText("Current design occupies flash interface.\n\rMust reconfigure with none flash interface design...");
			programmer.startProgramming(ProgrammerApp.ImageType.DUMMY, true);
		}

		bvController.textAreaMain.setText("Program factory image to flash !\n\rPlease wait about 5 miniutes...");
		boolean status = programmer.startProgramming(ProgrammerApp.ImageType.CFI, true);
		if (status) { 					
			MsgBox.infoDialog("Information", "Restore factory Settings successfully.");
			bvController.textAreaMain.setText("Please close BTS, power cycle the board, set MSEL[2:1] to \"10\", observe user LEDs.");
		}
	}
	
	/**
	 * Maps the selected port button to QSFP0, QSFP1 or SFP, returning null when none is selected;
	 * the other getSelected methods follow the same pattern for their ports.
	 */
	public Xcvr getSelectedSfp() {
		if(bvController.radioButtonPort1.isSelected()){
			return qsfp0;
		}else if(bvController.radioButtonPort2.isSelected()){
			return qsfp1;
		}else if(bvController.radioButtonPort3.isSelected()){
			return sfp;
		}
		return null;
	}

	public Xcvr getSelectedPcie() {
		if(bvController.radioButtonPort1.isSelected()){
			return pcie;
		}
		return null;
	}
	
	public Xcvr getSelectedFmca() {
		if(bvController.radioButtonPort1.isSelected()){
			return fmca;
		}
		else if(bvController.radioButtonPort2.isSelected()){
			return cmosa; 
		}
		return null;
	}
	
	public Xcvr getSelectedFmcb() {
		if(bvController.radioButtonPort1.isSelected()){
			return fmcb;
		}
		else if(bvController.radioButtonPort2.isSelected()){
			return cmosb;
		}
		return null;
	}

	public Xcvr getSelectedMxp() {
		if(bvController.radioButtonPort1.isSelected()){
			return mxp;
		}
		return null;
	}

	/**
	 * Example: port 2 selected with 6 items removes index 5 and then index 4, leaving 4. Removing
	 * the higher index first keeps the lower index valid. Any other port with 4 items appends the
	 * two frequency entries back to 6; other counts are left alone.
	 */
	private void adjustDataTypeItems() {
		int count = bvController.comboBoxXcvrDataType.getItems().size();
		if(bvController.radioButtonPort2.isSelected() && count == 6) {
			bvController.comboBoxXcvrDataType.getItems().remove(count - 1);
			bvController.comboBoxXcvrDataType.getItems().remove(count - 2);			
		} else if (!bvController.radioButtonPort2.isSelected() && count == 4) {
			bvController.comboBoxXcvrDataType.getItems().addAll("high_freq", "low_freq");
		}
	}

	/**
	 * Each module's selection is written only when it differs from the radio button. The module
	 * fields must already exist, so this must not run before registerAllModules.
	 */
	public void selectXcvrPort(){
		adjustDataTypeItems();
		
		if(bvController.radioButtonPort1.isSelected() != qsfp0.isPortSelectd()){
			qsfp0.setPortSelectd(bvController.radioButtonPort1.isSelected());
		}
		if(bvController.radioButtonPort2.isSelected() != qsfp1.isPortSelectd()){
			qsfp1.setPortSelectd(bvController.radioButtonPort2.isSelected());
		}

		if(bvController.radioButtonPort3.isSelected() != sfp.isPortSelectd()){
			sfp.setPortSelectd(bvController.radioButtonPort3.isSelected());
		}
	}

	public void selectPciePort(){
		if(bvController.radioButtonPort1.isSelected() != pcie.isPortSelectd()){
			pcie.setPortSelectd(bvController.radioButtonPort1.isSelected());
		}
	}

	public void selectMxpPort(){
		if(bvController.radioButtonPort1.isSelected() != mxp.isPortSelectd()){
			mxp.setPortSelectd(bvController.radioButtonPort1.isSelected());
		}
	}
	
	/**
	 * Port 1 is the transceiver and port 2 is CMOS; the transceiver-only bars, labels and buttons
	 * are shown only while port 1 is selected. selectFmcbPort applies the same rule to FMCB.
	 */
	public void selectFmcaPort(){
		if(bvController.radioButtonPort1.isSelected() != fmca.isPortSelectd()){
			fmca.setPortSelectd(bvController.radioButtonPort1.isSelected());
		}
		if(bvController.radioButtonPort2.isSelected() != cmosa.isPortSelectd()){
			cmosa.setPortSelectd(bvController.radioButtonPort2.isSelected());
		}
		
		bvController.progressBarXcvrRx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.progressBarXcvrTx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrRx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrTx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrRxRatio.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrTxRatio.setVisible(bvController.radioButtonPort1.isSelected());
		
		bvController.buttonXcvrPma.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.buttonXcvrErrControlInfo.setVisible(bvController.radioButtonPort1.isSelected());
	}

	public void selectFmcbPort(){
		if(bvController.radioButtonPort1.isSelected() != fmcb.isPortSelectd()){
			fmcb.setPortSelectd(bvController.radioButtonPort1.isSelected());
		}
		if(bvController.radioButtonPort2.isSelected() != cmosb.isPortSelectd()){
			cmosb.setPortSelectd(bvController.radioButtonPort2.isSelected());
		}
		
		bvController.progressBarXcvrRx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.progressBarXcvrTx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrRx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrTx.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrRxRatio.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.labelXcvrTxRatio.setVisible(bvController.radioButtonPort1.isSelected());
		
		bvController.buttonXcvrPma.setVisible(bvController.radioButtonPort1.isSelected());
		bvController.buttonXcvrErrControlInfo.setVisible(bvController.radioButtonPort1.isSelected());
	}

	/**
	 * Replaces the whole text area content, unlike addMsgOnMainTextArea, which appends.
	 */
	public void setMsgShow(String message) {

		bvController.textAreaMain.setText(message);	
	}
	

	/**
	 * Opens an exclusive service on the MAX at maxIndex and reads the 32-bit flag at offset 60. If
	 * an IOException occurs the flag keeps its previous value and closeService is not reached.
	 */
	private void checkI2cEnabled() {
    	try {
		   MasterService i2cFlagMasterService = new MasterService(clientApp,
				    SysConService.DeviceType.MAX, maxIndex, "phy_0",
	    					60, 4, SysConService.AccessMode.EXCLUSIVE);

		   // A zero in the MAX flag register means I2C access is enabled
		   boolean isEnabled = 0 == i2cFlagMasterService.masterRead32(60);
		   i2cFlagMasterService.closeService();
		   isI2cEnabled = isEnabled;
		} catch (IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
	}
	
	/**
	 * Refreshes the flag; when I2C is off it queues the error dialog on the FX thread with
	 * runLater, so it can be called from any thread, and throws so the caller stops its clock or
	 * power work.
	 */
	public void warnCheckI2cEnabled() throws Exception {
		checkI2cEnabled();
    	if (false == isI2cEnabled) {
    		Platform.runLater(() -> {MsgBox.errDialog("I2C ERROR", "DIP Switch SW4.1(I2C_flag) is OFF, GUI can not get system info from EEPROM, control Clock and Power.");});
    		throw new Exception("I2C not enabled!");
    	}
	}
}
