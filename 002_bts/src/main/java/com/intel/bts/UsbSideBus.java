/*
 * Polls a USB loopback test on the FPGA once a second and shows its seconds, byte and error
 * counts. init opens the loopback service and starts a single-thread scheduler whose task posts
 * updateUsbSideBus to the JavaFX thread. start and stop switch the hardware loopback and the
 * keepGoing flag that gates those updates. close stops the scheduler, waiting up to two seconds,
 * before closing the service.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class UsbSideBus extends BtsModule
{
    public UsbSideBus(BtsView bv)
    {
        super(bv);
        tabName = BtsView.TabName.SIDEBUS;
        fpgaImageType = ProgrammerApp.ImageType.CONFIG;
    }

    @Override
    public boolean init()
    {
        try
        {
            loopbackService = new LoopbackService(clientApp, SysConService.DeviceType.FPGA,
                btsView.fpgaIndex, "(link)/USB");

            // stop halts any running loopback and clears keepGoing; the flag is set again just
            // below, so counters are polled while the loopback stays stopped until start.
            stop();

            keepGoing = true;
            exec = new ScheduledThreadPoolExecutor(1);

            class UsbSideBusTask implements Runnable
            {
                @Override
                public void run()
                {
                    if (keepGoing)
                    {
                        Platform.runLater(() ->
                        {
                            // An update queued before close() or stop() does nothing.
                            if (keepGoing)
                            {
                                updateUsbSideBus();
                            }
                        });
                    }
                }
            }

            // Zero initial delay runs the first poll at once, each next one 1000 ms after the
            // previous task returns; the task only queues work, so label updates run on the FX
            // thread.
            exec.scheduleWithFixedDelay(new UsbSideBusTask(), 0, DELAY,
                TimeUnit.MILLISECONDS);
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
            return false;
        }

        return true;
    }

    /**
     * Counters are read over the service on the FX thread; a failed read is logged and the
     * remaining labels are skipped for that cycle.
     */
    private void updateUsbSideBus()
    {
        try
        {
            bvController.labelSidebusSeconds.setText(String.format("Seconds: %s",
                loopbackService.loopbackGetSeconds()));
            bvController.labelSidebusBytes.setText(String.format("Bytes: %s",
                loopbackService.loopbackGetBytes()));
            bvController.labelSidebusErrors.setText(String.format("Errors: %s",
                loopbackService.loopbackGetErrors()));
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void start()
    {
        keepGoing = true;
        try
        {
            loopbackService.loopbackStart();
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void stop()
    {
        keepGoing = false;
        try
        {
            loopbackService.loopbackStop();
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    @Override
    public void close()
    {
        // Cleared first so any update already queued with Platform.runLater does nothing once the
        // service below is closed.
        keepGoing = false;
        if (null != exec && !exec.isShutdown())
        {
            exec.shutdown();
            try
            {
                exec.awaitTermination(2000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex)
            {
                AppMain.myLogger.severe(ex.toString());
            }

            exec = null;
        }

        if (null != loopbackService)
        {
            loopbackService.closeService();
            loopbackService = null;
        }
    }

    /**
     * volatile because the scheduler thread reads it while other threads write it.
     */
    private volatile boolean keepGoing = false;

    private ScheduledThreadPoolExecutor exec;
    private LoopbackService loopbackService;
    private final static int DELAY = 1000; // 1 second
}
