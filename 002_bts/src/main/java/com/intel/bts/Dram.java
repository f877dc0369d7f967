/*
 * Drives a DRAM traffic test tab for DDR3 and DDR4 images through two register slaves: a
 * message-DMA master driver and a frequency counter. init places a stopwatch clock in the timer
 * pane and opens both slaves. It syncs the size slider with the driver's data-size register,
 * checks calibration and running state, then schedules a refresh task every 200 ms. The volatile
 * keepGoing flag is shared between that task, the JavaFX thread and the control methods;
 * updateDram runs only on the JavaFX thread via Platform.runLater. start and stop write the
 * control register. close stops polling, shuts the executor down and only then closes both slaves.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.intel.bts.ProgrammerApp.ImageType;
import com.intel.bts.SysConService.DeviceType;

import javafx.application.Platform;

/**
 * Implements the stopwatch callback; ring receives the elapsed time and redraws the clock.
 */
public class Dram extends BtsModule implements StopWatch.TimerCallback {
    /**
     * Type and instance names used to open the slave that holds the test's status, control, size
     * and result registers.
     */
    private String masterDriverTypeName = "master_driver_msgdma.csr";
    private String masterDriverPathName = "master_driver_msgdma_0";
    
    /**
     * Names of the frequency counter slave; updateDram reads only its register at offset 0.
     */
    private String masterFreqCntTypeName = "freq_counter.csr";
    private String masterFreqCntPathName = "freq_counter_0";
    
    /**
     * Parallel to dataSizeStrArray and indexed by sliderVal. As Java ints, the last two entries
     * are negative (0x80000000 is -2147483648), but the bit patterns written and compared are
     * unchanged.
     */
    private int dataSizeArray[] = {0x10000, 0x40000, 0x100000, 0x400000,
                                   0x1000000, 0x4000000, 0x10000000, 0x40000000,
                                   0x80000000, 0xFFFFFFC0};

    /**
     * Slider labels; entry i describes dataSizeArray[i], for example index 4 is 0x1000000 = 16M.
     */
    private String dataSizeStrArray[] = {"64K","256K","1M", "4M", "16M", "64M", "256M", "1GB", "2GB", "4GB"};
    
    /**
     * Kept at the default when the data-size register matches no table entry.
     */
    private int sliderVal = 4;         // Init slider size to 16M
    
    private SlaveService masterDriverSlaveService;
    private SlaveService masterFreqCntSlaveService;
    
    private ScheduledThreadPoolExecutor exec;
    /**
     * Fixed delay in milliseconds between refresh runs; close and changeDramNumOfAddr wait for
     * twice this.
     */
    private static final int DELAY = 200;
    private StopWatch dramStopWatch;
    private DigitClock clock;
    /**
     * This is read by the refresh task thread. While it is false, the task queues no UI update,
     * and an update already queued does nothing.
     */
    private volatile boolean keepGoing = false;

    // Offsets
    private static final int initStatusOffset = 0x0;
    /**
     * The control word 0x80000000 starts the test, 0x80000001 injects an error, 0x80000002 clears
     * errors and 0 stops.
     */
    private static final int ctrlOffset = 0x4;
    /**
     * The raw byte count from dataSizeArray is written here, not the slider index.
     */
    private static final int dataSizeOffset = 0xC;
    /**
     * The tx time and total time at these two offsets give the read share of traffic (ratio = tx /
     * total).
     */
    private static final int txTimeOffset = 0x18;
    private static final int totalTimeOffset = 0x1C;
    private static final int errOffset = 0x20;
    /**
     * The throughput and percent registers both hold hundredths, so they are divided by 100 after
     * reading.
     */
    private static final int mbpsOffset = 0x24;
    private static final int percentOffset = 0x28;
    
    /**
     * Reused when a sample gives a total time not above the tx time.
     */
    private double previousRatio = 0.0;
    
    /**
     * Counts only injections whose register write succeeded; reset by clearError.
     */
    private int injErrCnts = 0;
    
    public Dram (BtsView bv, ImageType imageType) {
        super(bv);
        this.fpgaImageType = imageType;

        // Any other image type leaves tabName as the base class set it.
        switch (fpgaImageType) {
            case DDR3:
                this.tabName = BtsView.TabName.DDR3;
                break;
            case DDR4:
                this.tabName = BtsView.TabName.DDR4;
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean init() {
        try {
            // Ring callbacks from this stopwatch drive clock updates through ring().
            dramStopWatch = new StopWatch(1000, this);
            clock = new DigitClock();
            clock.setLayoutX(10);
            clock.setLayoutY(10);
            bvController.paneDramTimer.getChildren().add(clock);
            
            // A failure to open either slave throws IOException, logs it and makes init return
            // false.
            masterDriverSlaveService = new SlaveService(clientApp, DeviceType.FPGA, btsView.fpgaIndex,
                    masterDriverTypeName, masterDriverPathName);
            
            masterFreqCntSlaveService = new SlaveService(clientApp, DeviceType.FPGA, btsView.fpgaIndex,
                    masterFreqCntTypeName, masterFreqCntPathName);
            
            // Must run after the driver slave opens so the slider starts at the size already set
            // in hardware.
            readDataSizeIndex();
            bvController.sliderDramAddr.setValue(sliderVal);
            bvController.labelDramAddrVal.setVisible(true);
            bvController.labelDramAddrVal.setText(dataSizeStrArray[sliderVal]);
            
            // Move the label along with slider
            double stepWidth = (bvController.sliderDramAddr.getWidth() - 10) / (bvController.sliderDramAddr.getMax());
            // With a slider width of 210 and a max of 9, stepWidth is (210 - 10) / 9 ≈ 22.2, so
            // index 4 puts the label about 82.9 to the right of the slider's x.
            bvController.labelDramAddrVal.setLayoutX(bvController.sliderDramAddr.getLayoutX()+sliderVal*stepWidth-6);
            // On a calibration failure init returns true early: no data size is written, the
            // buttons keep their state and no refresh task is created, so exec stays null.
            if ((this.fpgaImageType == ImageType.DDR3 || fpgaImageType == ImageType.DDR4) && !CalibrationCheck()) {
                    String msg = String.format("DDR calibration Failed, test won't work.");
                    MsgBox.errDialog("Error", msg);
                    AppMain.myLogger.severe(msg);
                    return true;
            }
            // Writes the chosen size back even when it was just read from the same register.
            masterDriverSlaveService.slaveWrite32(dataSizeOffset, dataSizeArray[sliderVal]);
            bvController.labelDramAddrVal.setText(dataSizeStrArray[sliderVal]);
            
            // A test that was already running resumes polling and the clock, with Stop enabled and
            // Start disabled.
            keepGoing = runningCheck();
            bvController.buttonDramStart.setDisable(keepGoing);
            bvController.buttonDramStop.setDisable(!keepGoing);
            bvController.sliderDramAddr.setDisable(keepGoing);
            bvController.buttonDramInsertErr.setDisable( !keepGoing );
            bvController.buttonDramClear.setDisable( !keepGoing );
            if (keepGoing) {
                // resume the timer when a test is already running
                dramStopWatch.start();
            }
            
            // Task for refreshing DRAM registers every 200 ms
            exec = new ScheduledThreadPoolExecutor(1);
            // Runs on the single executor thread and does no register access there itself.
            class dramTask implements Runnable {
                @Override
                public void run() {
                    if ( keepGoing ) {
                        // keepGoing is checked again on the JavaFX thread, so an update queued
                        // before a stop does nothing.
                        Platform.runLater( () -> { if ( keepGoing ) updateDram(); } );
                    }
                }
            }
            // Starts at once and then waits DELAY ms after each run finishes.
            exec.scheduleWithFixedDelay(new dramTask(), 0, DELAY, TimeUnit.MILLISECONDS);

            return true;
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return false;
    }
    
    /**
     * Calibration passes only when bit 0x10 of the status register is set; a null slave or a read
     * error counts as a failure.
     */
    private boolean CalibrationCheck() {
        if (masterDriverSlaveService == null) {
            return false;
        }

        try {
            int stat = masterDriverSlaveService.slaveRead32(initStatusOffset);
            if ((stat & 0x10) != 0x10) {
                return false;
            }
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            return false;
        }
        return true;
    }
    
    /**
     * Running means both low bits are set: a status of 0x13 passes, while 0x11 fails.
     */
    private boolean runningCheck() {
        if (masterDriverSlaveService == null) {
            return false;
        }
        
        try {
            int stat = masterDriverSlaveService.slaveRead32(initStatusOffset);
            if ((stat & 0x03) != 0x03) {
                return false;
            }
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            return false;
        }
        return true;
    }
    
    private void updateDram() {
        int readTotalTime, readTxTime, freqRead;
        long readTxTime_long, readTotalTime_long, freqRead_long;
        double percent, mbps, ratio;
        
        try {
            // Use long to store the unsigned register value since Java lacks unsigned
            readTotalTime = masterDriverSlaveService.slaveRead32(totalTimeOffset);
            // The mask keeps the 32 bits unsigned; a raw -1 becomes 4294967295.
            readTotalTime_long =  readTotalTime & 0xFFFFFFFFL;
            
            readTxTime = masterDriverSlaveService.slaveRead32(txTimeOffset);
            readTxTime_long =  readTxTime & 0xFFFFFFFFL;
            
            freqRead = masterFreqCntSlaveService.slaveRead32(0x00);
            freqRead_long =  freqRead & 0xFFFFFFFFL;
            
            // Use the previous ratio when the tx time is not below the total time
            if (readTotalTime_long > readTxTime_long) {
                // With tx 300 and total 1000 the ratio is 0.3, so 30% of the traffic is shown as
                // read and 70% as write.
                ratio = (double) readTxTime_long / readTotalTime_long;
            }
            else {
                ratio = previousRatio;
            }
            
            // This value is not masked, so a register value of 5000 gives 50.00.
            percent = (double)masterDriverSlaveService.slaveRead32(percentOffset) / 100;
            
            // Check whether the value is normal, if not, do not change the progress bar
            if (percent <= 100) {
                // For percent 50 and ratio 0.3 the bars get 0.5, 0.15 and 0.35, and the three
                // labels show 50.00%, 15.00% and 35.00%.
                bvController.progressBarDramTotal.setProgress(percent / 100);  // progressBar accept value from 0~1, so need a normalization
                bvController.progressBarDramRead.setProgress(percent * ratio / 100);
                bvController.progressBarDramWrite.setProgress(percent * (1 - ratio) / 100);
                
                bvController.labelDramTotalPercent.setText(String.format("%.2f%%",percent) );
                bvController.labelDramReadPercent.setText(String.format("%.2f%%",percent * ratio));
                bvController.labelDramWritePercent.setText(String.format("%.2f%%",percent * (1 - ratio)) );
            }
            
            
            // Throughput is shown even when percent was out of range and the progress bars were
            // left unchanged.
            mbps = (double) masterDriverSlaveService.slaveRead32(mbpsOffset) / 100;
            bvController.labelDramRead.setText(String.format("Read : %4.2f MBps",mbps * ratio));
            bvController.labelDramWrite.setText(String.format("Write : %4.2f MBps",mbps * (1 - ratio)));
            bvController.labelDramTotal.setText(String.format("Total : %5.2f MBps",mbps));

            // Use long to store the unsigned register value since Java lacks unsigned
            long detected_errors = masterDriverSlaveService.slaveRead32(errOffset);
            // Masking after the read turns a sign-extended value back into its unsigned 32-bit
            // count.
            detected_errors = detected_errors & 0xFFFFFFFFL;
            bvController.labelDramDetectError.setText("Detected Errors: " + String.format("%d", detected_errors));
            
            // The counter value divided by 1000 is shown as MHz, and the data rate is eight times
            // that value.
            float freqReadNew = (float) freqRead_long / 1000;
            float data_rate = freqReadNew * 8;
            
            // A raw 133333 gives 133.333, which rounds to 133 and is shown as exactly 133.333 MHz
            // and 1066.667 MHz; a value rounding to 150 is shown as 150 and 1200.
            if (Math.round(freqReadNew) == 133) {
                freqReadNew = (float)133.333;
                data_rate = 1066.667F;
            }
            else if (Math.round(freqReadNew) == 150) {
                freqReadNew = 150F;
                data_rate = 1200F;
            }
            
            bvController.labelDramFreq.setText("Ref Clock:  " + freqReadNew + " MHz");
            bvController.labelDramDataRate.setText("Data Rate:  " + data_rate + " MHz");
            // Stored only after every read succeeded; an IOException leaves the previous ratio in
            // place.
            previousRatio = ratio;
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }
    
    public void insertError() {
        try {
            masterDriverSlaveService.slaveWrite32(ctrlOffset, 0x80000001);
            // The counter is pre-incremented, so the first successful injection shows 1.
            bvController.labelDramInsertedError.setText("Inserted Errors: " + Integer.toString(++injErrCnts));
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }
    
    public void clearError() {
        try {
            masterDriverSlaveService.slaveWrite32(ctrlOffset, 0x80000002);
            injErrCnts = 0;
            // Resets only the labels and the local count here; later refreshes show the register's
            // count again.
            bvController.labelDramDetectError.setText("Detected Errors: 0");
            bvController.labelDramInsertedError.setText("Inserted Errors: 0");
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Runs on the caller's thread: it clears keepGoing and sleeps 400 ms, twice DELAY, so no
     * refresh runs while the size changes. The earlier polling state is restored only if the write
     * succeeds.
     */
    public void changeDramNumOfAddr(int value) {
        if (value != sliderVal) {
            try {
                boolean wasPolling = keepGoing;

                keepGoing = false;
                Thread.sleep(400);   // pause the refresh task before changing the data size

                sliderVal = value;

                masterDriverSlaveService.slaveWrite32(dataSizeOffset, dataSizeArray[sliderVal]);
                bvController.labelDramAddrVal.setText(dataSizeStrArray[sliderVal]);

                keepGoing = wasPolling;
            } catch (InterruptedException | IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
    }
    
    /**
     * Finds the first table entry equal to the register value; with no match, or on any exception,
     * sliderVal is left unchanged.
     */
    public void readDataSizeIndex() {
        try {
            int dataSize = masterDriverSlaveService.slaveRead32(dataSizeOffset);
            for ( int i = 0; i < dataSizeArray.length; i++ ) {
                if ( dataSize == dataSizeArray[i] ) {
                    sliderVal = i;
                    break;
                }
            }
        } catch ( Exception ex ) {
            AppMain.myLogger.severe( ex.toString() );
        }
    }

    @Override
    public void ring() {
        // For 3723000 ms: 3723 s gives h 1, m 2, s 3, shown as "01:02:03"; hours wrap at 100 to
        // stay two digits.
        Integer ms = dramStopWatch.getMs();
        Integer seconds = ms / 1000;
        Integer h = seconds / 3600 % 100;
        Integer m = seconds % 3600 / 60;
        Integer s = seconds % 3600 % 60;
        // Update JavaFX UI
        Platform.runLater(() -> clock.refreshDigits(String.format("%02d:%02d:%02d", h, m, s)));
    }

    public void start() {
        try {
            // Waits 100 ms after the start command; keepGoing is set and the clock restarts at
            // 00:00:00 even when the write throws.
            masterDriverSlaveService.slaveWrite32(ctrlOffset, 0x80000000);
            Thread.sleep(100);
        } catch (InterruptedException | IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        keepGoing = true;
        clock.refreshDigits("00:00:00");
        dramStopWatch.start();
    }

    public void stop() {
        // The flag is cleared before the stop command, so updates already queued do nothing.
        keepGoing = false;
        dramStopWatch.stop();
        try {
            masterDriverSlaveService.slaveWrite32(ctrlOffset, 0x00000000);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Returns the raw table entry, which is negative for the 2GB and 4GB settings.
     */
    public int getDataSize() { return dataSizeArray[sliderVal]; }
    
    @Override
    public void close() {
        // Stop the DRAM test now running
        if (keepGoing) {
            // Stops the clock and resets it only when a test was being polled.
            keepGoing = false;
            dramStopWatch.stop();
            clock.refreshDigits("00:00:00");
        }
        
        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                // Waits up to 400 ms for the refresh task to finish before the slaves it reads are
                // closed below.
                exec.awaitTermination(DELAY*2, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        
        if (null != masterDriverSlaveService) {
            // Each slave is nulled after closing, so a repeated close skips it.
            masterDriverSlaveService.closeService();
            masterDriverSlaveService = null;
        }
        
        if (null != masterFreqCntSlaveService) {
            masterFreqCntSlaveService.closeService();
            masterFreqCntSlaveService = null;
        }
    }
}
