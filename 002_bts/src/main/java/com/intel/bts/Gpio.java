/*
 * Polls three parallel I/O slaves on the FPGA (dip switches, LEDs and push buttons) every 200 ms
 * on one background thread and mirrors their low four register bits into the GUI controller's
 * widgets. init opens the three SlaveService connections and starts the schedule, so it must
 * succeed before any other method is used; close stops the schedule and releases the connections.
 * Each poll reads a register on the worker thread and hands only the widget changes to the JavaFX
 * thread through Platform.runLater. setLed and setLedAll change the LED register by
 * read-modify-write, and the next poll shows the result.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Contains mainly gpio test methods.
 */
public class Gpio extends BtsModule {

    /**
     * The three services are null until init succeeds and again after close.
     */
    private SlaveService dipswSlaveService;
    private SlaveService ledSlaveService;
    private SlaveService pbSlaveService;
    /**
     * Each count is the number of low register bits shown, so bits 0 to 3 are used.
     */
    private static final int numOfLed = 4;
    private static final int numOfPB = 4;
    private static final int numOfDipSwitch = 4;
    /**
     * One worker thread, so two polls never run at the same time.
     */
    private ScheduledThreadPoolExecutor exec;
    /**
     * Used as the fixed delay between the end of one poll and the start of the next; close waits
     * twice this long, 400 ms, for the executor to end.
     */
    private static final int DELAY = 200; // thread delay in mill-second

    /**
     * The constructor.
     * @param bv The BtsView object.
     */
    public Gpio(BtsView bv) {
        super(bv);
        tabName = BtsView.TabName.GPIO;
        fpgaImageType = ProgrammerApp.ImageType.CONFIG;
    }

    /**
     * The GPIO module initialization method.
     * @return If it is successful.
     */
    @Override
    public boolean init() {
        try {
            // All three services use the same slave type on the FPGA chosen by btsView.fpgaIndex
            // and differ only in the last name; if one constructor throws, the later ones are not
            // created, no polling starts and init returns false.
            dipswSlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                    btsView.fpgaIndex, "altera_avalon_pio.s1", "user_dipsw");
            ledSlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                    btsView.fpgaIndex, "altera_avalon_pio.s1", "user_led");
            pbSlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                    btsView.fpgaIndex, "altera_avalon_pio.s1", "user_pb");

            // Reset here so polling works again after an earlier close.
            keepGoing = true;

            exec =  new ScheduledThreadPoolExecutor(1);
            class gpioTask implements Runnable {
                @Override
                public void run() {
                    // Checked on every run, so a run that starts after close has cleared the flag
                    // does nothing.
                    if (keepGoing) {
                        updateGPIO();
                    }
                }
            }
            // An initial delay of 0 gives the first update at once.
            exec.scheduleWithFixedDelay(new gpioTask(), 0, DELAY, TimeUnit.MILLISECONDS);

            return true;
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            return false;
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return false;
        }
    }

    private void updateGPIO() {
        // Each update reads its own register on this thread, hands the display change to the FX
        // thread and returns early if the read fails, so one failing device does not stop the
        // other two.
        updateDS();
        updateLed();
        updatePB();
    }

    private void updateLed() {
        int ledReg;

        // read hardware first
        try {
            ledReg = ledSlaveService.slaveRead32(0);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            return;
        }

        // The register value is captured by the lambda, because widgets may only be changed on the
        // FX thread.
        Platform.runLater(() -> {
            for (int i = 0; i < numOfLed; i++) {
                try {
                    // The field name is built from the bit index, for example i = 2 gives
                    // imageViewLed2; getField finds only public fields, and a failed lookup is
                    // logged and the loop goes on with the next LED.
                    ImageView imageViewLed = (ImageView) bvController.getClass()
                            .getField("imageViewLed" + i).get(bvController);
                    // A clear bit shows the off image; for example ledReg = 0b0101 lights LEDs 0
                    // and 2.
                    if (0 == (((ledReg >> i) & 0x1))) {
                        imageViewLed.setImage(new Image(getClass().getResourceAsStream("res/ledOff.jpg")));
                    } else {
                        imageViewLed.setImage(new Image(getClass().getResourceAsStream("res/ledOnG.jpg")));
                    }
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        });
    }

    private void updatePB() {
        int pbReg;

        // read hardware first
        try {
            pbReg = pbSlaveService.slaveRead32(0);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            return;
        }

        Platform.runLater(() -> {
            for (int i = 0; i < numOfPB; i++) {
                try {
                    ImageView pb = (ImageView) bvController.getClass()
                            .getField("imageViewPB" + i).get(bvController);
                    // A clear bit shows the pressed image and a set bit the released one.
                    if (0 == (((pbReg >> i) & 0x1))) {
                        pb.setImage(new Image(getClass().getResourceAsStream("res/pbDown.jpg")));
                    } else {
                        pb.setImage(new Image(getClass().getResourceAsStream("res/pbUp.jpg")));
                    }
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        });
    }

    private void updateDS() {
        int dipSwitchReg;

        // read hardware first
        try {
            dipSwitchReg = dipswSlaveService.slaveRead32(0);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            return;
        }

        Platform.runLater(() -> {
            // The sliders are numbered 1 to 4 while the bits are 0 to 3, so sliderDip1 gets bit 0;
            // for example dipSwitchReg = 0b1000 sets only sliderDip4 to 1.
            for (int i = 1; i < numOfDipSwitch + 1; i++) {
                try {
                    Slider dipSwitch = (Slider) bvController.getClass()
                            .getField("sliderDip" + i).get(bvController);
                    dipSwitch.setValue(((dipSwitchReg >> (i - 1)) & 0x1));
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        });
    }

    /**
     * Toggles a single LED.
     * @param index The LED index.
     */
    public void setLed(int index) {
        try {
            // There is no range check on index; Java uses only the low five bits of a shift count,
            // so index 33 acts like index 1.
            int ledReg = ledSlaveService.slaveRead32(0);

            // toggle
            if (1 == ((ledReg >> index) & 0x1)) {
                // Example: index 3 with ledReg = 0b1000 clears the bit to give 0b0000, and with
                // 0b0000 the next branch sets it to 0b1000.
                ledReg &= ~(0x1 << index);
            } else {
                ledReg |= (0x1 << index);
            }

            ledSlaveService.slaveWrite32(0, ledReg);

            // read back
            ledReg = ledSlaveService.slaveRead32(0);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Toggles all LEDs.
     */
    public void setLedAll() {
        try {
            int ledReg = ledSlaveService.slaveRead32(0);

            // toggle
            ledSlaveService.slaveWrite32(0, ~ledReg);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    @Override
    public void close() {
        // Cleared before the shutdown so that a run already queued skips its update.
        keepGoing = false;

        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                // close waits at most 400 ms and then goes on to close the services.
                exec.awaitTermination(DELAY * 2, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            // Set to null so a second close skips this block and the next init makes a new
            // executor.
            exec = null;
        }

        if (null != dipswSlaveService) {
            dipswSlaveService.closeService();
            dipswSlaveService = null;
        }

        if (null != ledSlaveService) {
            ledSlaveService.closeService();
            ledSlaveService = null;
        }

        if (null != pbSlaveService) {
            pbSlaveService.closeService();
            pbSlaveService = null;
        }
    }

    /**
     * Shared by the polling task and close: init sets it true and close sets it false.
     */
    private boolean keepGoing = true;
}
