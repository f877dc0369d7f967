/*
 * Watches the board link by reading one register on the MAX device once a second from a background
 * thread and reacts after two failed reads in a row. init opens a read-only MasterService and
 * schedules checkConnection; close stops the schedule and releases the service. On failure the
 * heartbeat first shuts itself down. For CLK and PWR it then closes that view and tells the user
 * to restart; for any other app type it shows a warning and starts a one-second Swing timer that
 * calls restartBts. restartBts retries btsView.restart until it succeeds.
 */
package com.intel.bts;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.swing.Timer;

/**
 * HeartBeat functions as a parallel thread checking board connection periodically.
 *  Could notify user if connection fails and try to restart.
 */
public class HeartBeat {

    private BtsView btsView;
    private ScheduledThreadPoolExecutor exec;

    /**
     * The constructor.
     * @param bv BtsView
     */
    public HeartBeat(BtsView bv) {
        btsView = bv;
    }

    /**
     * Initialize HeartBeat parameters.
     */
    public void init() {
        try {
            // If this throws, the error is only logged and no checks are ever scheduled.
            masterService = new MasterService(btsView.clientApp, SysConService.DeviceType.MAX,
                    btsView.maxIndex, "phy_0", regAddr, 4, SysConService.AccessMode.READONLY);

            keepGoing = true;

            exec =  new ScheduledThreadPoolExecutor(1);
            class HeartBeatThread implements Runnable {
                @Override
                public void run() {
                    if (keepGoing) {
                        checkConnection();
                    }
                }
            }
            // DELAY is in seconds here, so the first check runs at once and each later one runs 1
            // s after the previous one ends.
            exec.scheduleWithFixedDelay(new HeartBeatThread(), 0, DELAY, TimeUnit.SECONDS);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Try to read max 2 times to check connection status.
     */
    public void checkConnection() {

        // retry max 2 times if read failed
        int maxRetry = 2;

        // The first successful read ends the check; only two failed reads in a row count as a lost
        // link.
        for (int i = 0; i < maxRetry; i++) {
            try {
                masterService.masterRead32(regAddr);
                // Re-enabled here after restartBts has cleared it.
                btsView.warningEnabled = true;
                return;
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }

        // Stops further checks and frees the master service before any recovery starts.
        close();
        switch (btsView.appType) {
            // Although listed first, default is taken only when appType is neither CLK nor PWR.
            default:
                startReconnect();
                // The alert is stored so that restartBts can close it once a restart succeeds.
                Platform.runLater(() -> {
                    alert = MsgBox.alertBox(Alert.AlertType.WARNING, "Warning", "Connection Lost!",
                            "Lost connection to board, please check the connection.");
                    alert.show();
                });

                break;
            // The clock and power GUIs do not reconnect; only a message is shown.
            case CLK:
                btsView.clockView.close();
                Platform.runLater(() -> btsView.clockView.clkController.textAreaMessage.setText(
                                        "Board connection broken! \n" +
                                        "Please check connections and restart the program."));
                break;
            case PWR:
                btsView.powerView.close();
                Platform.runLater(() -> btsView.powerView.pwrController.textAreaMessage.setText(
                                        "Board connection broken! " +
                                        "Please check connections and restart the program."));
                break;
        }
    }

    private void restartBts() {
        btsView.warningEnabled = false;
        // Stopped so no further ticks fire while a restart is being tried.
        tickTimer.stop();

        Platform.runLater(() -> {
            // On failure the count starts again from 0, so the next attempt comes about 6 s later.
            if (btsView.restart()) {
                alert.close();
            } else {
                tick = 0;
                tickTimer.start();
            }
        });
    }

    private void startReconnect() {
        // Swing calls this listener every 1000 ms; tick counts elapsed milliseconds.
        tickTimer = new Timer(1000, (ActionEvent ae) -> {
            tick += 1000;

            // The message first shows on the fifth tick (tick = 5000).
            if (tick > 4000f) {
                Platform.runLater(() -> btsView.setMsgShow("Reconnecting to board..."));
            }

            // The first restart comes on the sixth tick (tick = 6000), because the check uses
            // greater-than.
            if (tick > RECONNECT_CNT) {
                restartBts();
            }
        });
        tick = 0;
        tickTimer.start();
    }

    /**
     * Stop HeartBeat.
     */
    public void close() {
        keepGoing = false;

        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                // Here the wait is DELAY * 2 = 2 seconds, since the unit is seconds.
                exec.awaitTermination(DELAY * 2, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            exec = null;
        }

        if (null != masterService) {
            masterService.closeService();
            masterService = null;
        }
    }

    private MasterService masterService = null;
    private static final int regAddr = 0x24;
    private static final int DELAY = 1; // thread delay
    private boolean keepGoing = true;
    private Alert alert;
    private Timer tickTimer;
    private int tick;
    private final int RECONNECT_CNT = 5000;

}
