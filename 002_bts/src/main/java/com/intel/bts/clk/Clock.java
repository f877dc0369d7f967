package com.intel.bts.clk;

import com.intel.bts.AppMain;
import com.intel.bts.BtsView;
import com.intel.bts.ClientApp;
import com.intel.bts.InstanceChecker;
import com.intel.bts.MasterService;
import com.intel.bts.Si5341;
import com.intel.bts.SysConService;
import com.intel.i2c.I2CCont;

import java.io.IOException;
import java.util.prefs.Preferences;

import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Clock Class.
 *
 * See ClockView.fxml
 *
 */
public class Clock {
    /**
     * main member variable
     */
    public ClockView clockView;
    public Stage stageClock;
    public final boolean aloneMode;
    private final BtsView bts;
    private final ClientApp clientApp;
    /**
	 * Si5341
	 */
	private static final int OPENCORE_I2C_ADDR = 0x100;
    /**
     * flag whether or not you close this window.
     */
	private boolean initFlag = false;

    /**
     * constructor with window control
     *
     * @param bts
     * @param alone : in alone mode, start and stop mini master.
     * @param blasterFound
     */
    public Clock(BtsView bts, boolean alone, boolean blasterFound) {
        // The window constructor uses the instance lock only when a blaster is found; otherwise
        // clockInstanceChecker stays null and close() skips unregistering.
        this.bts = bts;
        clientApp = bts.clientApp;
        aloneMode = alone;
		if (blasterFound) {
			// single instance lock
			clockInstanceChecker = new InstanceChecker(bts, InstanceChecker.GuiType.I2C);
			// If another I2C GUI instance holds the lock, the constructor returns before any
			// window exists, so stageClock and clockView remain null, and close() does not wait.
			if (!clockInstanceChecker.registerInstance()) {
				initFlag = true;
				return;
			}
		}
        // create window
        stageClock = new Stage(StageStyle.UNDECORATED);
        // load icon
        stageClock.getIcons().add(new Image(getClass().getResourceAsStream("/com/intel/bts/res/clk-w.png")));
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ClockView.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            clockView = loader.getController();
            // set controller attributes
            clockView.setClkView(this);
            clockView.bts = bts;
			clockView.stageClock = stageClock;
            stageClock.setScene(scene);
            stageClock.show();
        } catch (IOException ex) {
            System.out.println(ex.toString());
			// no init() for a window that failed to load, so close() does not wait
			initFlag = true;
			return;
		}
		if (blasterFound){
			clockView.textAreaMessage.setText("Connecting to the target board...\n\r");
		} else {
            // allow the window to be closed without initialization
			initFlag = true;
			clockView.textAreaMessage.setText("Error: No USB Blaster is detected or selected.\r\nPlease check connections and restart the program.");
		}
    }

    /**
     * constructor without window control
     * @param bts
     * @param alone : in alone mode, start and stop mini master.
     */
    public Clock(BtsView bts, boolean alone) {
        this.bts = bts;
        clientApp = bts.clientApp;
        aloneMode = alone;
        // single instance lock
        clockInstanceChecker = new InstanceChecker(bts, InstanceChecker.GuiType.I2C);
        if (!clockInstanceChecker.registerInstance()) {
            initFlag = true;
            return;
        }
    }

    /**
     * Clock init.
     */
    public void init() {
        try {
            // In alone mode this object claims its own MAX master service and close() releases it;
            // otherwise the service is shared from bts and left open.
            if (aloneMode) {
                AppMain.myLogger.info("[ClockView->init]: Claim MAX master service.");
                sysMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX,
						bts.maxIndex, "phy_0",
						0x50, 4, SysConService.AccessMode.READWRITE);
            } else {
				sysMasterService = bts.sysMasterService;
            }
            stageClock.getScene().setCursor(Cursor.WAIT);
			AppMain.myLogger.info("[ClockView->init]: Claim MAX i2cCont master service.");
				// Claimed EXCLUSIVE for the I2C controller, and released in close() in both modes.
				i2cMasterService = new MasterService(clientApp,
						SysConService.DeviceType.MAX, bts.maxIndex, "phy_0",
						0x0, 0x30, SysConService.AccessMode.EXCLUSIVE);
				I2CCont i2cCont = new I2CCont(1,  i2cMasterService, 0);
				i2cCont.init(50000000, 0);
				i2cCont.setDelay(0);
				stageClock.getScene().setCursor(Cursor.WAIT);
				// check Si5341
				si5341 = new Si5341(i2cCont, 0, 116);
				clockView.updateSi5341(si5341);
            stageClock.getScene().setCursor(Cursor.DEFAULT);
			clockView.textAreaMessage.setText("Connected to the target");
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        } finally {
            // Set when init() ends, whether or not the Si5341 was read; close() blocks until
            // this is true.
            initFlag = true;
        }
    }

    /**
     * Clock close.
     */
    public void close() {
        // Waiting thread is finished.
        while (!initFlag) {
            // Polls every 100 ms until init() has finished. An interrupt is only logged, and the
            // loop keeps waiting.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }

        if (null != clockInstanceChecker){   // close single instance lock
            clockInstanceChecker.unregisterInstance();
        }

        if (null != i2cMasterService){
            i2cMasterService.closeService();
            // Nulled after closing so a second close() does not close the service again.
            i2cMasterService = null;
        }
        // Alone mode also owns the heartbeat and the client connection, so they are torn down
        // here. In shared mode only the BTS buttons are re-enabled.
        if (aloneMode) {
            // close mini master
            if (null != sysMasterService) {
                sysMasterService.closeService();
                sysMasterService = null;
			}
			if (null != bts.heartBeat) {
				bts.heartBeat.close();
            }
            try {
                if (null != clientApp) {
					clientApp.tearDown();
                }
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        } else {
            // enable button bar in BTS
            bts.bvController.buttonClock.setDisable(false);
            bts.bvController.buttonPower.setDisable(false);
        }
    }

	/**
	 * Goes through sysMasterService, which is set only by init().
	 */
	public int maxReadAccess(int address) throws IOException {
		return sysMasterService.masterRead32(address);
	}
	public void maxWriteAccess(int address, int val) throws IOException {
		sysMasterService.masterWrite32(address, val);
    }

    public InstanceChecker clockInstanceChecker;

    public MasterService i2cMasterService;
	public MasterService sysMasterService;
	public Si5341 si5341;

	private final Preferences prefs = Preferences
			.userNodeForPackage(this.getClass());
}
