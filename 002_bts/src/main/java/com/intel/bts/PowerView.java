/*
 * Opens the undecorated power-monitor window and connects it to the board. The constructor builds
 * the stage from Power.fxml and gives the controller its back-references. init() must follow to
 * open the service connections, create the PowerDriver and start the chart timer. close() stops
 * the timer and releases the services. In standalone mode this object owns the system service,
 * heartbeat and client app; otherwise it borrows the system service from btsView and re-enables
 * the main view's buttons on close.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PowerView{
    /**
     * Checked by the timer task before each chart update; it is cleared while the executor is
     * replaced or shut down, so a run already queued does nothing.
     */
    boolean keepGoing = true;

    public final BtsView btsView;

    private final ClientApp clientApp;

    private InstanceChecker powerInstanceChecker;

    public MasterService i2cMasterService, pwrI2cMasterService, sysMasterService;

    /**
     * When true, this window opens its own system service and tears down the heartbeat and client
     * app in close(), instead of reusing the main view's service.
     */
    private final boolean aloneMode;

    /**
     * Register offset read once in init() to display the MAX version.
     */
    private static final int MAX_VERSION_ADDR = 0x20;

    /**
     * Base addresses for i2cMasterService and pwrI2cMasterService respectively, both opened in
     * init() with exclusive access.
     */
    public static final int AVALON_I2C_ADDR = 0x200,
                            PWRMAX_AVALON_I2C_ADDR = 0x300;

    private static final int OPENCORE_I2C_ADDR = 0x000;

    public PowerController pwrController;

    public Stage stagePower;

    public PowerView(BtsView btsView, boolean isAloneMode, boolean detected){
        this.btsView = btsView;
        this.clientApp = btsView.clientApp;
        this.aloneMode = isAloneMode;

        // Without a detected cable no instance is registered, but the window still opens so it can
        // show the error text below.
        if(detected){
            powerInstanceChecker = new InstanceChecker(btsView, InstanceChecker.GuiType.I2C);
            // If registration fails, the constructor releases what close() releases and returns
            // before any stage or controller exists, so stagePower and pwrController stay null.
            if (!powerInstanceChecker.registerInstance()) {
                close();
                return;
            }
        }

        stagePower = new Stage(StageStyle.UNDECORATED);
        stagePower.getIcons().add(new Image(this.getClass().getResourceAsStream("res/pwr-w.png")));

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Power.fxml"));
            Parent root = loader.load();
            
            Scene power_scene = new Scene(root);

            // The loader creates the controller, so it exists only after load(); its
            // back-references are set before the window is shown.
            pwrController = loader.getController();
            pwrController.powerView = this;
            pwrController.btsView = btsView;
            pwrController.stagePower = stagePower;

            stagePower.setScene(power_scene);
            stagePower.show();

            } catch(Exception ex) {
                // On a load failure the error goes to standard output and pwrController can stay
                // null.
                System.out.println(ex.toString());
                return;
            }

        if (detected){
            pwrController.textAreaMessage.setText("Connecting to the target board...\n\r");
        }else{
            pwrController.textAreaMessage.setText("Error: No USB Blaster is detected or selected.\r\n" +
                                                    "Please check connections and restart the program.");
        }
    }


    /**
     * Each step depends on the one before it. The I2C check comes first, then the version read,
     * the two exclusive services, the driver and finally the timer. Any exception stops the
     * sequence, but services already created stay assigned so close() can still release them.
     */
    public void init(){
        try
        {
            //check i2c IP before open service connection
            btsView.warnCheckI2cEnabled();
            if(aloneMode){
                sysMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, btsView.maxIndex
                                                       , "phy_0"
                                                       , MAX_VERSION_ADDR, 32, SysConService.AccessMode.READWRITE);
            }else{
                sysMasterService = this.btsView.sysMasterService;
            }
            // Example: a register value of 26 appears as "Max Version:  1A".
            int maxVer = sysMasterService.masterRead32(MAX_VERSION_ADDR);
            pwrController.labelMaxVer.setText("Max Version:  "+ Long.toHexString(maxVer).toUpperCase());

            i2cMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, btsView.maxIndex
                                                       , "phy_0"
                                                       , AVALON_I2C_ADDR, 64, SysConService.AccessMode.EXCLUSIVE);
            pwrI2cMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, btsView.maxIndex
                                                       , "phy_0"
                                                       , PWRMAX_AVALON_I2C_ADDR, 64, SysConService.AccessMode.EXCLUSIVE);
            pwrController.powerDriver = new PowerDriver(this);
            
            pwrController.textAreaMessage.setText("Connected to the target");

            // From here the charts refresh every 500 ms.
            setupChartUpdateThread(500);
        }
        catch(Exception ex){
            AppMain.myLogger.severe(ex.toString());
            if (null != pwrController) {
                pwrController.textAreaMessage.setText("Error: " + ex.getMessage());
            }
            return;
        }
    }

    /**
     * updateCharts() runs on the executor's thread, not the JavaFX thread.
     */
    private class PowerMonitorTask implements Runnable {
        @Override
        public void run() {
            if (keepGoing) {
                pwrController.updateCharts();
            }
        }
    }

    /**
     * Replaces any running timer. The flag is cleared, the old executor is shut down and given up
     * to 4 seconds to finish, and then a single-thread executor runs the task at once and every
     * periodMillisecond after that. For 500 that is 0, 500, 1000 ms and so on.
     */
    public void setupChartUpdateThread(int periodMillisecond) {
        keepGoing = false;

        if ((null != exec) && (!exec.isTerminated())) {
            exec.shutdown();
            try {
                exec.awaitTermination(4000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }

            exec = null;
        }

        keepGoing = true;

        exec = new ScheduledThreadPoolExecutor(1);
        exec.scheduleAtFixedRate(new PowerMonitorTask(), 0, periodMillisecond, TimeUnit.MILLISECONDS);
    }

    private ScheduledThreadPoolExecutor exec;

    public void close(){
        // The timer is stopped first, so no chart update runs while the services below are being
        // closed.
        keepGoing = false;
        if ((null != exec) && (!exec.isShutdown())) {
            exec.shutdown();
            try {
                exec.awaitTermination(4000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }

            exec = null;
        }
        
        if(null != powerInstanceChecker){
            powerInstanceChecker.unregisterInstance();
        }

        if(null != i2cMasterService){
            // The driver closes before its I2C service. This runs only if init() got far enough to
            // create that service, and the driver only if it got as far as the driver.
            if (null != pwrController.powerDriver) {
                pwrController.powerDriver.close();
            }
            i2cMasterService.closeService();
            i2cMasterService = null;
        }
        if(null != pwrI2cMasterService){
            pwrI2cMasterService.closeService();
            pwrI2cMasterService = null;
        }
        // Only standalone mode owns these resources, so only it closes them; shared mode gives the
        // Clock and Power buttons back to the main view.
        if(aloneMode)
        {
            if(null != sysMasterService){
                sysMasterService.closeService();
                sysMasterService = null;
            }
            if(null != btsView.heartBeat){
                btsView.heartBeat.close();
            }
            try {
                if(null != clientApp){
                    clientApp.tearDown();
                }
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
        else{
            btsView.bvController.buttonClock.setDisable(false);
            btsView.bvController.buttonPower.setDisable(false);
        }
    }
}
