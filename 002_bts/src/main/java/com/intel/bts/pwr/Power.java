package com.intel.bts.pwr;

import com.intel.bts.AppMain;
import com.intel.bts.BtsView;
import com.intel.bts.ClientApp;
import com.intel.bts.InstanceChecker;
import com.intel.bts.MasterService;
import com.intel.bts.SysConService;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 *
 * <p>Class name: Power</p>
 * <p>Description: Power related functions</p>
 */
public class Power {

    private InstanceChecker powerInstanceChecker;   //registers this power utility instance to avoid duplicates
    private final ClientApp clientApp;
    public MasterService i2cMasterService;
    public MasterService sysMasterService;
    public final BtsView bts;
    public PowerView powerView;
    private final boolean alone;
    public Stage stagePower;
    public boolean keepGoing = true;
    private ScheduledThreadPoolExecutor exec;//chart update thread service, to update power data
    private class PowerMonitorTask implements Runnable {
        @Override
        public void run() {
            // A run already queued does nothing once a stop has set keepGoing to false.
            if (keepGoing) {
                powerView.updatePowerData();    //update power data
            }
        }
    }

    /**
     * Create thread service to real time update power chart
     *
     * @param mS Timer to control update period
     */
    public void setupChartUpdateThread(int mS) {
        // Cleared first so runs still queued skip the update while the old executor shuts down.
        keepGoing = false;
        // Let the last task to finish first
        if (null != exec && !exec.isTerminated()) {
            // Lets a running update finish and waits at most 4 s. After a timeout it still goes on
            // and replaces the executor.
            exec.shutdown();
            try {
                exec.awaitTermination(4000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        // configure INA219 before monitoring
        if (bts.boardPowerVer == 2) {
            // Runs before the new executor starts, so no update reads the INA219 before it is
            // configured.
            powerView.powerDriver.configINA219();//initialize INA219 to monitor voltage & current
        }
        keepGoing = true;
        // One thread, so updates never overlap; a run longer than mS only delays the next one. An
        // exception thrown from a run stops all later runs.
        exec = new ScheduledThreadPoolExecutor(1);
        exec.scheduleAtFixedRate(new PowerMonitorTask(), 0, mS, TimeUnit.MILLISECONDS);
    }

    /**
     * Create Power object according to PowerView.fxml
     *
     * @param bts BTS object
     * @param alone Mode of main window
     * @param enabled availability based on current BTS status
     */
    public Power(BtsView bts, boolean alone, boolean enabled) {
        this.bts = bts;
        clientApp = bts.clientApp;
        this.alone = alone;
        //call power related window
        if (enabled) {
            powerInstanceChecker = new InstanceChecker(bts, InstanceChecker.GuiType.I2C);
            // When another instance is already registered the constructor returns here, leaving
            // stagePower and powerView null.
            if (!powerInstanceChecker.registerInstance()) {
                return;
            }
        }

        stagePower = new Stage(StageStyle.UNDECORATED);
        stagePower.getIcons().add(new Image(getClass().getResourceAsStream("/com/intel/bts/res/pwr-w.png")));
        try {
            // Load PowerView.fxml by fxmlLoader and get the power controller from it
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PowerView.fxml"));
            Parent root = fxmlLoader.load();
            Scene scene = new Scene(root);
            powerView = fxmlLoader.<PowerView>getController();
            // Set after load, so PowerView's own initialize runs before power, bts and stagePower
            // are filled in.
            powerView.power = this;
            powerView.bts = bts;
            powerView.stagePower = stagePower;
            stagePower.setScene(scene);
            stagePower.show();
        } catch (IOException ex) {
            System.out.println(ex.toString());
            // powerView may be null here, so the status text below is skipped.
            return;
        }
        if (enabled) {
            powerView.labelContectionStatus.setText("Connecting to the target board...\n\r");
        } else {
            powerView.labelContectionStatus.setText("Error: No USB Blaster is detected or selected.");
        }
    }

    /**
     * initialize power and MAX related services
     */
    public void init() {
        try {
            if (alone) {
                AppMain.myLogger.info("[PowerView->init]: Claim MAX master service.");
                // Only in alone mode is this MAX service owned here; otherwise bts's service is
                // shared, and close releases it only when alone.
                sysMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "phy_0", 0x50, 4, SysConService.AccessMode.READWRITE);//reserve for reading MAX
            } else {
                sysMasterService = this.bts.sysMasterService;
            }
            AppMain.myLogger.info("[PowerView->init]: Claim MAX I2C master service.");
            // Exclusive access for the INA219, released in close.
            i2cMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "phy_0", 0x00, 0x30, SysConService.AccessMode.EXCLUSIVE);//reserve for configuring INA219
            powerView.powerDriver = new PowerDriver(this);
            powerView.labelContectionStatus.setId("labelConnectedStatus");
            powerView.labelContectionStatus.setText("Connected to the target");
            Integer ver = sysMasterService.masterRead32(0x50);
            // 0 and -1 count as no valid version read.
            if (ver != 0 && ver != -1) {
                // Top byte is the board version as a character and the low byte the MAX version.
                // Example: 0x41000003 shows "A/3".
                char boardVer = (char) (ver >> 24);
                int sysMaxVer = ver & 0xff;
                powerView.labelMaxVer.setText("Board/MAX Version:  " + boardVer + "/" + sysMaxVer);
            }
            //add tooltips for current info button
            Tooltip tooltip = new Tooltip("Notice that current value of VCC is not accurate at low power, especially < 3A.");
            tooltip.setFont(new Font("Arial", 12));
            powerView.buttonCrtInfo.setTooltip(tooltip);
            setupChartUpdateThread(500); //update power consumption data every 500 milliseconds
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            if (null != powerView) {
                powerView.labelContectionStatus.setText("Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Stop the update thread and release the resources of the power utility
     */
    public void close() {
        keepGoing = false;
        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                exec.awaitTermination(4000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        //clear stage instance
        if (null != powerInstanceChecker) {
            powerInstanceChecker.unregisterInstance();
        }
        //close and clear power master service
        if (null != i2cMasterService) {
            i2cMasterService.closeService();
            i2cMasterService = null;
        }
        //close power csv file
        if (powerView.printWriter != null) {
            powerView.printWriter.close();
        }
        // The system service, heart beat and client app belong to this object only in alone mode;
        // in shared mode the main window's buttons are enabled again instead.
        if (alone) {
            //close sysMasterService
            if (null != sysMasterService) {
                sysMasterService.closeService();
                sysMasterService = null;
            }
            //close heart beat thread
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
            bts.bvController.buttonClock.setDisable(false);
            bts.bvController.buttonPower.setDisable(false);
        }
    }
}
