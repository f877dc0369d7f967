package com.intel.bts;

import com.intel.i2c.I2CCont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ClockView {
    // construct function
    public ClockView(BtsView bv, boolean alone, boolean blasterFound) {
        // take reference to local
        btsView = bv;
        clientApp = bv.clientApp;
        aloneMode = alone;

        // create instance checker
        if(blasterFound)
        {
            clockInstanceChecker = new InstanceChecker(btsView, InstanceChecker.GuiType.I2C);

            // If registration fails, no window or controller is created, and what close()
            // releases is released.
            if(!clockInstanceChecker.registerInstance()) {
               initFlag = true;
               close();
               return;
            }
        }

        stageClock = new Stage(StageStyle.UNDECORATED);
        stageClock.getIcons().add(new Image(this.getClass().getResourceAsStream("res/clk-w.png")));

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Clock.fxml"));

            Parent root = loader.load();
            Scene scene = new Scene(root);

            // Retrieve the Controller Handler Reference
            clkController = loader.getController();
            clkController.setClkView(this);

            // pass btsView to clock controller
            clkController.btsView = btsView;

            // set stageclock
            clkController.stageClock = stageClock;

            stageClock.setScene(scene);
            stageClock.show();
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
            // BtsView starts no init() without a controller, so close() must not wait for one.
            initFlag = true;
            return;
        }

        if(blasterFound)
            clkController.textAreaMessage.setText("Connecting to the target board...\n\r");
        else {
            // Set here so close() does not wait for an init() that will never succeed.
            initFlag = true;
            clkController.textAreaMessage.setText("Error: No USB Blaster is detected or selected.\r\n" +
                "Please check connections and restart the program.");
        }
    }

    // construct function
    public ClockView(BtsView bv, boolean alone) {
        // take reference to local
        btsView = bv;
        clientApp = bv.clientApp;
        aloneMode = alone;

        // create instance checker
        clockInstanceChecker = new InstanceChecker(btsView, InstanceChecker.GuiType.I2C);

        if(!clockInstanceChecker.registerInstance())
           return;
    }

    // initialize function, for system console, Si5338, and Si5341
    void init() {
        try {
            // show warning if there is no I2C
            btsView.warnCheckI2cEnabled();

            // system console
            if(aloneMode) {
                // Stand-alone mode opens its own system console service; close() closes it only in
                // this mode.
                sysMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, btsView.maxIndex,
                    "phy_0", MAX_VERSION_ADDR, 28, SysConService.AccessMode.READWRITE);
            }
            else {
                // Shared with BtsView, so close() leaves it open.
                sysMasterService = btsView.sysMasterService;
            }

            stageClock.getScene().setCursor(Cursor.WAIT);

            // Create an I2C master service
            i2cMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, btsView.maxIndex,
                "phy_0", AVALON_I2C_ADDR, 64, SysConService.AccessMode.EXCLUSIVE);

            // Initialize the I2C controller
            I2CCont i2cCont = new I2CCont(1, i2cMasterService, AVALON_I2C_ADDR);
            // The controller clock is given as 50,000,000 Hz.
            i2cCont.init(50 * 1000000, 0); // Assuming 50 MHz clock

            // disable delay
            i2cCont.setDelay(0);

            stageClock.getScene().setCursor(Cursor.WAIT);

            // init two Si5338
            for(int i = 0; i < 2; i++) {
                Si5338 si5338 = new Si5338(i2cCont, AVALON_I2C_ADDR, si5338AddressArray[i]);

                si5338.readSi5338();

                // add si5338 object to array
                si5338Array.add(si5338);
            }

            // update si5338 cache on GUI
            clkController.updateSi5338(si5338Array.get(0));

            // init Si5341
            si5341 = new Si5341(i2cCont, AVALON_I2C_ADDR, 116);

            // update si5341 cache on GUI
            clkController.updateSi5341(si5341);

            stageClock.getScene().setCursor(Cursor.DEFAULT);

            clkController.textAreaMessage.setText("Connected to the target");
        }
        catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        catch(Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        finally {
            // Set when init ends, read or not, so close() stops waiting; on an exception the
            // cursor stays WAIT.
            initFlag = true;
        }
    }

    // close function
    public void close() {
        // wait for initialization done
        while(!initFlag) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }

        // un-register instance checker
        if(null != clockInstanceChecker) {
            clockInstanceChecker.unregisterInstance();
        }

        // close I2C master service
        if(null != i2cMasterService) {
            i2cMasterService.closeService();
            i2cMasterService = null;
        }

        // system console
        if(aloneMode) {
            // close system console service
            if(null != sysMasterService) {
                sysMasterService.closeService();
                sysMasterService = null;
            }

            if(null != btsView.heartBeat) {
                btsView.heartBeat.close();
            }

            // tear down
            try {
                if(null != clientApp)
                    clientApp.tearDown();
            }
            catch (IOException ex)
            {
                AppMain.myLogger.severe(ex.toString());
            }
        }
        else {
            // Shared mode gives the Clock and Power buttons back to the main view.
            btsView.bvController.buttonClock.setDisable(false);
            btsView.bvController.buttonPower.setDisable(false);
        }
    }

    // MAX read access, port 1
    public int maxReadAccess(int address) throws IOException {
        // sysMasterService is assigned only in init(), so this must not run before it.
        return sysMasterService.masterRead32(address);
    }

    // MAX write access, port 1
    public void maxWriteAccess(int address, int val) throws IOException {
        sysMasterService.masterWrite32(address, val);
    }

    //---------------------------------------------------
    public ClockController clkController;
    //---------------------------------------------------
    public Stage stageClock;
    //---------------------------------------------------
    private final BtsView btsView;
    private final ClientApp clientApp;
    public final boolean aloneMode;
    private boolean initFlag = false;
    public InstanceChecker clockInstanceChecker;
    public MasterService i2cMasterService;
    public MasterService sysMasterService;
    private static final int AVALON_I2C_ADDR = 0x200;
    private static final int OPENCORE_I2C_ADDR = 0x0;
    private static final int MAX_VERSION_ADDR = 0x20;
    public ArrayList<Si5338> si5338Array = new ArrayList<>();
    public Si5341 si5341;
    private final int si5338AddressArray[] = {0x70, 0x73};
    private final Preferences prefs;
    {
        // Instance initializers run before the constructor body, so prefs is set before either
        // constructor runs.
        prefs = Preferences.userNodeForPackage(getClass());
    }
}
