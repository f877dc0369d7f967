package com.intel.bts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * Runs a programming job either silently on the calling thread or behind an undecorated window. In
 * the window, a worker thread programs the device while a single-thread executor advances the
 * progress bar toward an estimated finish time.
 */
public class Programmer {
    /** command shell */
    public final CommandShell cmdShell;
    
    /** cable index */
    private int cableIndex;
    /** device index */
    public  int deviceIndex;
    /** program time (seconds) */
    public  int progressTime;
    
    /** Progress Task Scheduling */
    private ScheduledThreadPoolExecutor exec;
    private Thread programThread;
    private volatile boolean programFinished;
    private volatile boolean programResult;
    
    /** Callback to close connections before programming starts */
    private ProgrammerCallback callback;
    
    /** ProgrmmerController and related JavaFX elements */
    private ProgrammerController controller;
    private Stage stage;
    
    /**
     * Initialize the GUI component
     */
    public void initComponent() {
        try {
            stage = new Stage();
            // Loads Programmer.fxml and links its controller back to this object before the
            // constructors touch controller or stage.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Programmer.fxml"));
            Parent root = fxmlLoader.load();
            Scene scene = new Scene(root);
            controller = fxmlLoader.getController();
            controller.programmer = this;
            stage.setScene(scene);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));

            // Close handler
            stage.setOnCloseRequest((WindowEvent evt) -> {
                // Closing the window cancels the running shell command through the controller.
                controller.windowClosing(evt);
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Constructor assignment for non-silent run mode
     * 
     * @param cIndex cable index
     * @param dIndex device index
     * @param filePath programing file path
     * @param cBack callback function
     * @param time progress time
     * @param autoRun true means program immediately
     */
    public Programmer(int cIndex, int dIndex, String filePath, ProgrammerCallback cBack, 
            int time, boolean autoRun) {
        /** Assignments */
        cmdShell = new CommandShell();
        programFinished = false;
        programResult = false;
        progressTime = 0;
        callback = null;

        this.cableIndex  = cIndex;
        this.deviceIndex = dIndex;
        this.progressTime = time;
        this.callback = cBack;
        
        // display GUI
        initComponent();
        // The device index is fixed by the caller here, so the device picker is hidden.
        controller.labelDevice.setVisible(false);
        controller.comboBoxDevice.setVisible(false);
        controller.buttonPause.setDisable(true);
        controller.textFieldFileName.setText(filePath);
        // Programming starts before the window is shown; showAndWait below still blocks until
        // doProgram closes the stage.
        if (autoRun) {
            programerAction(filePath);
        }
        // Blocks the caller until the window is closed, either by the user or by doProgram when a
        // run ends.
        stage.showAndWait();
    }
    
    /**
     * Constructor assignment for silent (no GUI) run mode
     * 
     * @param cIndex cable index
     * @param dIndex device index
     * @param filePath programing file path
     */
    public Programmer(int cIndex, int dIndex, String filePath) {
        /** Assignments */
        cmdShell = new CommandShell();
        
        // No window, executor or worker thread is used: programming blocks the calling thread and
        // its outcome is read back through getProgramResult.
        try {
            // Program
            cmdShell.runProgram(cIndex, dIndex, filePath);
            // Done
            programFinished = true;
            programResult = true;
        } catch (IOException | InterruptedException ex ) {
            AppMain.myLogger.severe(ex.toString());
            programFinished = true;
            programResult = false;
        }
    }
    
    /**
     * Constructor assignment for application call
     * @param cApp client application
     */
    public Programmer(ClientApp cApp) {
        /** Assignments */
        cmdShell = new CommandShell();
        programFinished = false;
        programResult = false;
        progressTime = 0;
        callback = null;
        
        cableIndex  = cApp.getCableIndex();
        ArrayList<String> deviceNameList = cApp.getDeviceNameList();
        // The device index is the digits between '@' and '#' in the first name, e.g. "dev@3#x"
        // gives 3. An empty list, or a name without that pattern that is not itself a number,
        // throws here.
        deviceIndex = Integer.decode(deviceNameList.get(0).replaceAll(".*\\@(\\d+)\\#.*", "$1"));
        
        // display GUI
        initComponent();
        controller.comboBoxDevice.getItems().addAll(deviceNameList);
        controller.comboBoxDevice.setValue(deviceNameList.get(0));
        controller.buttonPause.setDisable(true);
        stage.showAndWait();
    }
    
    /**
     * Update the visual progress
     * Check programing task returned or not.
     * Called by the Executor thread.
     */
    public void updateStatus() {
        // Each tick adds 0.01 while the bar is below 0.99, so it stops just short of full until
        // the run ends. Only a finished run sets the bar to 1 (success) or 0 (failure) and shuts
        // down this executor. The controls are read and changed on the FX thread.
        if ( programFinished ) {
            // Stop progress thread
            if ( programResult ) {
                // Programming succeeded!
                javafx.application.Platform.runLater(() -> {
                    controller.progressBarConfigure.setProgress(1);
                    controller.labelProgress.setText("100%");
                });
            } else {
                // Programming failed!
                javafx.application.Platform.runLater(() -> {
                    controller.progressBarConfigure.setProgress(0);
                    controller.labelProgress.setText("Failed!");
                });
            }
            // Terminate task scheduling
            exec.shutdown();
            try {
                exec.awaitTermination(1000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            exec = null;
        } else {
            javafx.application.Platform.runLater(()->{
                double progress = controller.progressBarConfigure.getProgress();
                if (0.99 > progress) {
                    // Update progress bar
                    controller.progressBarConfigure.setProgress(progress + 0.01);
                    if (progress > 0.5) {
                        controller.labelProgress.setTextFill(Color.WHITE);
                    }
                    controller.labelProgress.setText(
                            Integer.toString((int)(controller.progressBarConfigure.getProgress()*100)) + "%");
                }
            });
        }
    }
    
    /**
     * Calculate estimated program time
     * (based on program file type and size)
     * 
     * @param filePath
     * @return int estimated seconds to finish the program
     */
    public int getEstimateProgressTime(String filePath) {
        // Estimated seconds from file size; integer division truncates. Unknown suffixes and
        // missing files (File.length() is 0) give 0, e.g. a 2,946,000-byte .sof gives 2.
        int time = 0;
        String suffix = filePath.substring(filePath.lastIndexOf(".")+1);
        File file = new File(filePath);
        switch (suffix) {
            case "sof":
                // A .sof never estimates below 1 second; a small .pof can give 0.
                time = (file.length() > 1473000L)? (int)(file.length()/1473000L) : 1;
                break;
            case "pof":
                time = (int)(file.length()/6390L);
                break;
            case "cdf":
                // Use the .pof next to the .cdf, otherwise the .jic
                file = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".pof");
                if ( file.exists() ) {
                    time = (int)(file.length()/468400L);
                } else {
                    file = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".jic");
                    time = (int)(file.length()/479300L);
                }
                break;
            default:
                break;
        }
        return time;
    }
    
    /**
     * Run program (NOT in FX application thread)
     * Device status monitor should stop
     * 
     * @param filePath
     */
    public void doProgram(String filePath) {
        try {
            // Runs on programThread, not the FX thread, because runProgram blocks.
            programFinished = false;
            programResult = false;
            
            // Program
            cmdShell.runProgram(cableIndex, deviceIndex, filePath);
            // Done. Success is recorded before the pause, so the next status tick can already show
            // 100%; the result is set before the finished flag, so no tick sees a finished run
            // without it. An interrupt during the pause is caught below and turns the result into a
            // failure.
            programResult = true;
            programFinished = true;

            // Give some sleep time before device status monitor resumed.
            // Otherwise, devices get lost at next cycle detection
            Thread.sleep(500L);
        } catch (IOException | InterruptedException ex ) {
            programFinished = true;
            programResult = false;
            String errInfo = ex.toString() + "\n\n"
                    + "Please power cycle the board, "
                    + "restart this application and try again!\n"
                    + "For further information, please check \"bts_log.txt\" file.";
            javafx.application.Platform.runLater(() -> {
                MsgBox.errDialog("Exception", null, "Programming thread encountered exception!", errInfo);
            });
        }
        // Force close stage
        javafx.application.Platform.runLater(() -> {
            // The stage is closed on every path, which releases showAndWait in the window
            // constructors.
            stage.close();
        });
    }
    
    /**
     * Start a thread to run program.
     * @param filePath
     */
    public void programerAction(String filePath) {
        // The bad-path check comes first, so no connections are closed and no executor starts for
        // a rejected file. This must run on the FX thread because it edits controls.
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            MsgBox.errDialog("Error", "File doesn't exist or is not a file");
            return;
        }
        
        // Stop device monitor
        if( null != callback) callback.closeConnections();
        
        // Flags are reset before the status task starts, so a previous run's result cannot end
        // this one early.
        programFinished = false;
        programResult = false;
        controller.progressBarConfigure.setProgress(0);
        exec = new ScheduledThreadPoolExecutor(1);
        
        // Estimated time if not specified by user
        if (progressTime == 0) progressTime=this.getEstimateProgressTime(filePath);
        // Progress bar is updated 100 times over progressTime (at least 1 ms apart)
        long delay = Math.max(1L, 1000*progressTime/100);
        
        /* Scheduled Task to update status every 'delay' interval */
        class StatusChecker implements Runnable {
            public void run() {
                // Update progress bar
                updateStatus();
            }
        }
        // Example: progressTime 30 gives 1000*30/100 = 300 ms between ticks, about 30 s for 100
        // ticks. An estimate of 0 yields 0 ms, which is clamped to 1. The first tick runs at once.
        exec.scheduleWithFixedDelay(new StatusChecker(), 0, delay, TimeUnit.MILLISECONDS);
        
        // Generate thread to do program
        programThread = new Thread("Program Thread") {
            public void run() {
                doProgram(filePath);
            }
        };
        // Non-daemon, so the JVM stays up until programming returns, even if the window is gone.
        programThread.setDaemon(false);
        programThread.start();

        // Prevents a second concurrent run; pause becomes the way to cancel this one.
        controller.buttonConfigure.setDisable(true);
        controller.buttonPause.setDisable(false);
    }

    /**
     * Return the program result (true or false)
     * @return true/false
     */
    public boolean getProgramResult() {
        // False while a run is in progress and after a failed one.
        return programFinished && programResult;
    }
}
