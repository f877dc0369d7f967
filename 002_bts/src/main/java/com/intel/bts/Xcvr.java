/*
 * Drives a transceiver test panel: init opens register services for the pattern generators,
 * pattern checkers, frequency counters, loopback controllers and reconfiguration blocks, then
 * schedules a task every DELAY ms that polls them and updates the view controller's labels. start
 * and stop enable or disable generators and checkers and set runFlag, which decides whether each
 * tick snapshots fresh counters or only redraws the last totals. Totals, the pattern value and the
 * inserted-error count are fields shared by the executor thread and work posted to the JavaFX
 * thread with Platform.runLater. init must run first, since it builds every service the other
 * methods use, and close stops the task and releases them.
 */
package com.intel.bts;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class Xcvr extends BtsModule {

    /**
     * All hardware setup waits for init; the constructor only hands the view to BtsModule.
     */
    public Xcvr(BtsView bv) {
        super(bv);
    }

    /**
     * Returns false only when an IOException escapes setup. The path-name lists, numOfChannel and
     * bitWidth must be filled before this call, because the arrays and services are built from
     * them here.
     */
    @Override
    public boolean init() {
        try {
            insertedErrCnt = 0;
            // Zeroed per channel so a channel that never locks still reports zero errors rather
            // than null.
            errorsArray = new BigInteger[numOfChannel];
            freqArray = new float[numOfChannel];
            for (int i = 0; i < numOfChannel; i++) {
                errorsArray[i] =  BigInteger.ZERO;
            }

            // The chip version only chooses the component type name the generator and checker
            // services open with; the same path names are used in both branches.
            if (BtsView.chipVersion.equals("HTPRD")) {
                for (String sDataGeneratorPathName : dataGeneratorPathNameArray) {
                    dataPtnGenSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                            btsView.fpgaIndex, "data_pattern_generator.csr_slave", sDataGeneratorPathName));
                }
                for (String sDataCheckerPathName : dataCheckerPathNameArray) {
                    dataPtnCheckerSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                            btsView.fpgaIndex, "data_pattern_checker.csr_slave", sDataCheckerPathName));
                }
            }
            else {
                for (String sDataGeneratorPathName : dataGeneratorPathNameArray) {
                    dataPtnGenSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                            btsView.fpgaIndex, "altera_avalon_data_pattern_generator.csr_slave", sDataGeneratorPathName));
                }
                for (String sDataCheckerPathName : dataCheckerPathNameArray) {
                    dataPtnCheckerSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                            btsView.fpgaIndex, "altera_avalon_data_pattern_checker.csr_slave", sDataCheckerPathName));
                }
            }

            for (String sFreqCounterPathName : freqCounterPathNameArray) {
                freqCounterServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                        btsView.fpgaIndex, "freq_counter.csr", sFreqCounterPathName));
            }

            for (String sLoopbackContPathName : loopbackContPathNameArray) {
                loopbackContServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                        btsView.fpgaIndex, "nativePHY_loopback_cont.csr", sLoopbackContPathName));
            }

            for (String sReconfigPathName : reconfigPathNameArray) {
                reconfigServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA,
                        btsView.fpgaIndex, "altera_xcvr_native_s10_htile.slave", sReconfigPathName));
            }

            // If any generator is already enabled, the running state is adopted as is; otherwise
            // everything is disabled and the stored pattern value is written to every generator
            // and checker.
            if (isRunning()) {
                runFlag = true;
                if (portSelected) {
                    bvController.buttonXcvrStart.setId("stopButton");
                    bvController.buttonXcvrStart.setSelected(true);
                }
            } else {
                stop();
                for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                    dataPtnGenSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, currentDataPtnVal);
                }
                for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                    dataPtnCheckerSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, currentDataPtnVal);
                }
            }
            // Reads the pattern back from the first checker, so at least one checker path is
            // required; an empty list makes get(0) throw IndexOutOfBoundsException, which the
            // IOException handler does not catch.
            currentDataPtnVal = dataPtnCheckerSlaveServiceArray.get(0).slaveRead32(PATTERN_SET_REGISTER_OFFSET);
            int currentDataPtnIndex = 0;
            // map the one-hot pattern value to its combo box index
            switch (currentDataPtnVal) {
                case 2:
                    currentDataPtnIndex = 1;
                    break;
                case 4:
                    currentDataPtnIndex = 2;
                    break;
                case 8:
                    currentDataPtnIndex = 3;
                    break;
                case 16:
                    currentDataPtnIndex = 4;
                    break;
                case 32:
                    currentDataPtnIndex = 5;
                    break;
                default:
                    break;
            }
            if (portSelected) bvController.comboBoxXcvrDataType.getSelectionModel().select(currentDataPtnIndex);

            keepGoing = true;
            // start the background task
            exec = new ScheduledThreadPoolExecutor(1);
            // Each tick does nothing once close clears keepGoing, or while this port is not
            // selected.
            class xcvrTask implements Runnable {
                public void run() {
                    if (keepGoing) {
                        if (portSelected) updateXcvr();
                    }
                }
            }
            exec.scheduleWithFixedDelay(new xcvrTask(), 0, DELAY, TimeUnit.MILLISECONDS);
            return true;
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
            return false;
        }
    }

    // the update tasks run in the background
    private void updateXcvr() {
        // Counter, frequency and speed registers are read on the executor thread while running;
        // when stopped, only the last totals are redrawn and rate and speed bars are zeroed on the
        // JavaFX thread.
        if (runFlag) {
            updateXcvrCnt();
            updateFreq();
            updateSpeed();
        } else {
            Platform.runLater(() -> {
                updatePreviousXcvrCnt();
                clearFreq();
                clearSpeed();
            });
        }
        // Pattern and PLL status are read every tick whatever runFlag is, and these reads happen
        // on the JavaFX thread inside the posted task.
        Platform.runLater(() -> {
            updatePtnStatus();
            updatePllStatus();
        });
    }

    /**
     * Sums the checkers' counter snapshots into the totals; the hardware counts run from the last
     * reset, so each tick recomputes the totals instead of adding to them.
     */
    private void updateXcvrCnt() {
        numOfBitsTotal = BigInteger.ZERO;
        errorsTotal = BigInteger.ZERO;
        errorRateTotal = BigDecimal.ZERO;
        int ptnLockCnt = 0;
        int channelNum = 0;
        try {
            for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                //get number of bits transferred
                int counter = 0;
                int v;
                // Waits for the valid bit, bit 8 of the counter control register. The sixth read
                // logs and returns without being checked, and that return skips the label update,
                // leaving the totals partly summed.
                do {
                    v = dataPtnCheckerSlaveService.slaveRead32(COUNTER_CONTROL_REGISTER_OFFSET);
                    counter++;
                    if(counter > 5)
                    {
                        AppMain.myLogger.severe("TransceiverGXBCustom.ClockNotRunning");
                        return;
                    }
                } while (1 != ((v >> VALID_BIT) & 1));
                // Writing bit 0 asks the checker to snap its counters; valid is then polled again
                // before the four count registers are read.
                dataPtnCheckerSlaveService.slaveWrite32(COUNTER_CONTROL_REGISTER_OFFSET, 1 << SNAP_COUNTERS_BIT);
                counter = 0;
                do {
                    v = dataPtnCheckerSlaveService.slaveRead32(COUNTER_CONTROL_REGISTER_OFFSET);
                    counter++;
                    if(counter > 5)
                    {
                        AppMain.myLogger.severe("TransceiverGXBCustom.ClockNotRunning");
                        return;
                    }
                } while (1 != ((v >> VALID_BIT) & 1));
                long bitsLow = dataPtnCheckerSlaveService.slaveRead32(BITS_COUNTER_L_REGISTER_OFFSET) & 0x00000000FFFFFFFFL;
                long bitsHigh = dataPtnCheckerSlaveService.slaveRead32(BITS_COUNTER_H_REGISTER_OFFSET) & 0x00000000FFFFFFFFL;
                // The mask stops a negative low word from sign-extending into the high half: high
                // 1 and low 0x10 give 4294967312.
                BigInteger bitsValue = BigInteger.valueOf(bitsHigh << 32 | bitsLow);
                //get number of errors
                long errorsLow = dataPtnCheckerSlaveService.slaveRead32(ERROR_COUNTER_L_REGISTER_OFFSET) & 0x00000000FFFFFFFFL;
                long errorsHigh = dataPtnCheckerSlaveService.slaveRead32(ERROR_COUNTER_H_REGISTER_OFFSET) & 0x00000000FFFFFFFFL;
                BigInteger errorsValue = BigInteger.valueOf(errorsHigh << 32 | errorsLow);

                BigDecimal errorRate;
                // A checker that has counted no bits gets rate 0, so the divide never sees a zero
                // divisor.
                if (BigInteger.ZERO.equals(bitsValue)) {
                    errorRate = BigDecimal.ZERO;
                } else {
                    BigDecimal e = new BigDecimal(errorsValue);
                    BigDecimal b = new BigDecimal(bitsValue);
                    // Five significant digits: 3 errors over 1000000 bits gives 0.000003.
                    errorRate = e.divide(b, new MathContext(5));
                }
                int enableReg = dataPtnCheckerSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET);
                // Only checkers with bit 1 of the enable register set add to the totals; an
                // unlocked channel keeps whatever errorsArray held before.
                if (IS_LOCKED_BIT == ((enableReg >> IS_LOCKED_BIT) & 1)) {
                    ptnLockCnt++;
                    numOfBitsTotal = numOfBitsTotal.add(bitsValue);
                    errorsTotal = errorsTotal.add(errorsValue);
                    errorsArray[channelNum] = errorsValue;
                    errorRateTotal = errorRateTotal.add(errorRate);
                }
                channelNum++;
            }
            // The displayed BER is the mean of per-channel rates, not total errors over total
            // bits: rates 1E-6 and 3E-6 average to 2E-6. With no locked channel it stays zero.
            if (0 != ptnLockCnt) {
                errorRateTotal = errorRateTotal.divide(new BigDecimal(ptnLockCnt), new MathContext(10));
            }
            // The labels take this update's totals, not the fields that the next update zeroes.
            final BigInteger bits = numOfBitsTotal, errors = errorsTotal;
            final BigDecimal ber = errorRateTotal;
            Platform.runLater(() -> {
                bvController.labelXcvrBits.setText(String.format("Bits: %s", bits));
                bvController.labelXcvrDetectError.setText(String.format("Detected Errors: %s", errors));
                bvController.labelXcvrInsertError.setText(String.format("Inserted Errors: %d", insertedErrCnt));
                bvController.labelXcvrBitErrorRate.setText(String.format("Bit Error Rate (BER): %s", ber));
            });

        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Runs on the JavaFX thread while stopped and shows the fields left by the last completed
     * tick, or the zeros written by clearError.
     */
    private void updatePreviousXcvrCnt() {
        bvController.labelXcvrBits.setText(String.format("Bits: %s", numOfBitsTotal));
        bvController.labelXcvrDetectError.setText(String.format("Detected Errors: %s", errorsTotal));
        bvController.labelXcvrInsertError.setText(String.format("Inserted Errors: %d", insertedErrCnt));
        bvController.labelXcvrBitErrorRate.setText(String.format("Bit Error Rate (BER): %s", errorRateTotal));
    }

    /**
     * Sums raw frequency-counter readings into freqRead and stores each counter's scaled value in
     * freqArray, indexed by counter position, so there must be no more counters than numOfChannel.
     */
    private void updateFreq() {
        int ptnLockCnt = 0;
        freqRead = 0;
        try {
            for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                int enableReg = dataPtnCheckerSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET);
                if (IS_LOCKED_BIT == ((enableReg >> IS_LOCKED_BIT) & 1)) {
                    ptnLockCnt++;
                }
            }

            int k = 0;
            for (SlaveService freqCounterService : freqCounterServiceArray) {
                // get frequency
                long data = freqCounterService.slaveRead32(0);
                // Example: a reading of 156250 with bitWidth 64 stores 156250 * 64 / 1000 =
                // 10000.0.
                freqArray[k] = (float) data * bitWidth / 1000;
                k++;
                freqRead = freqRead + data;
            }
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }

        final long read = freqRead;
        Platform.runLater(() -> {
            // Averages over numOfChannel: two counters each reading 156250 with bitWidth 64 show
            // 312500 * 64 / 2000 = 10000.00 Mbps. A failed read leaves freqRead holding only the
            // readings taken before it.
            bvController.labelXcvrDataRate.setText(String.format("Data Rate: %.2f Mbps", (float) read * bitWidth / (numOfChannel * 1000)));
        });
    }

    private void clearFreq() {
        bvController.labelXcvrDataRate.setText(String.format("Data Rate: %d Mbps", 0));
    }

    /**
     * Builds a mask with bit i set when checker i has its lock bit set; an IOException ends the
     * loop and returns the bits gathered so far.
     */
    public int getPtnStatus() {
        int ptnSyncFlag = 0; // one bit per lane, set when that lane is synced
        try {
            for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                int enableReg = dataPtnCheckerSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET);
                if (IS_LOCKED_BIT == ((enableReg >> IS_LOCKED_BIT) & 1)) {
                    // indexOf gives the checker's list position, so bit i stands for the checker
                    // at index i.
                    ptnSyncFlag |= 1<<dataPtnCheckerSlaveServiceArray.indexOf(dataPtnCheckerSlaveService);
                }
            }
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }
        return ptnSyncFlag;
    }

    private void updatePtnStatus() {
        int ptnSyncFlag = getPtnStatus(); // 0 none synced; (2^LaneNum)-1 all synced; otherwise some synced
        // With numOfChannel 4 the full mask is 15; lanes 0 and 2 locked give 5, shown as partially
        // synced.
        if (0 == ptnSyncFlag)
            bvController.labelXcvrPatternSync.setText("Pattern sync: Not Synced");
        else if ((1 << numOfChannel) - 1 == ptnSyncFlag)
            bvController.labelXcvrPatternSync.setText("Pattern sync: All Synced");
        else
            bvController.labelXcvrPatternSync.setText("Pattern sync: Partially Synced");
    }

    /**
     * Sets bit i when bit 0 of offset 4 on loopback controller i is 1; as with the pattern mask, a
     * read failure returns the bits found so far.
     */
    public int getPllStatus() {
        int pllLockFlag = 0; // one bit per lane, set when that lane's PLL is locked
        try {
            for (SlaveService loopbackContService : loopbackContServiceArray) {
                if (pllLockMask == ((loopbackContService.slaveRead32(4)) & 1)) {
                    pllLockFlag |= 1<<loopbackContServiceArray.indexOf(loopbackContService);
                }
            }
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }
        return pllLockFlag;
    }

    private void updatePllStatus() {
        int pllLockFlag = getPllStatus(); // 0 none locked; (2^LaneNum)-1 all locked; otherwise some locked
        if (0 == pllLockFlag)
            bvController.labelXcvrPllLock.setText("PLL lock: NOT Locked");
        else if ((1 << numOfChannel) - 1 == pllLockFlag)
            bvController.labelXcvrPllLock.setText("PLL lock: All Locked");
        else
            bvController.labelXcvrPllLock.setText("PLL lock: Partially Locked");
    }

    /**
     * While running, the transmit bar is always drawn full; only the receive bar depends on how
     * many checkers are locked.
     */
    private void updateSpeed() {
        ptnLockCnt = 0;
        Platform.runLater(() -> {
            bvController.progressBarXcvrTx.setProgress(1);
            bvController.labelXcvrTxRatio.setText("100%");
        });
        try {
            for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                int enableReg = dataPtnCheckerSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET);
                if (IS_LOCKED_BIT == ((enableReg >> IS_LOCKED_BIT) & 1)) {
                    ptnLockCnt++;
                }
            }
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }
        final int locked = ptnLockCnt;
        Platform.runLater(() -> {
            // locked is this update's count, taken before the next update zeroes the field. The
            // integer percentage truncates, e.g. 3 of 4 locked gives 75%, and a zero channel count
            // throws ArithmeticException on the FX thread.
            bvController.progressBarXcvrRx.setProgress((float)locked / numOfChannel);
            bvController.labelXcvrRxRatio.setText(String.format("%d%%", 100 * locked / numOfChannel));
        });
    }

    private void clearSpeed() {
        bvController.progressBarXcvrTx.setProgress(0);
        bvController.progressBarXcvrRx.setProgress(0);
        bvController.labelXcvrTxRatio.setText("0%");
        bvController.labelXcvrRxRatio.setText("0%");
    }

    /**
     * When the combo box selection differs from the stored pattern value, the selection is moved
     * back to the stored value rather than applied to the hardware.
     */
    private void updateDataType() {
        // Combo index i stands for pattern value 1 << i, so index 3 maps to 8.
        int newDataPtnId = 1<<bvController.comboBoxXcvrDataType.getSelectionModel().getSelectedIndex();
        if (currentDataPtnVal != newDataPtnId)
        {
            int currentDataPtnIndex = 0;
            // map the one-hot pattern value to its combo box index
            switch (currentDataPtnVal) {
                case 2:
                    currentDataPtnIndex = 1;
                    break;
                case 4:
                    currentDataPtnIndex = 2;
                    break;
                case 8:
                    currentDataPtnIndex = 3;
                    break;
                case 16:
                    currentDataPtnIndex = 4;
                    break;
                case 32:
                    currentDataPtnIndex = 5;
                    break;
                default:
                    break;
            }
            bvController.comboBoxXcvrDataType.getSelectionModel().select(currentDataPtnIndex);
        }
    }

    /**
     * Order matters: everything is disabled, the pattern is written and counters reset while idle,
     * then generators are enabled before checkers.
     */
    public void start() {
        stop();
        setDataPatternType();
        clearError();

        try {
            for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                dataPtnGenSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 1<<ENABLE_BIT);
            }
            // Generators get 100 ms to run before the checkers are enabled.
            Thread.sleep(100);
            for(SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray)
            {
                dataPtnCheckerSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 1<<ENABLE_BIT);
            }
        }  catch (InterruptedException | IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }

        // Set last, and even when a write above failed, so the next tick starts reading counters.
        runFlag = true;
    }

    public void stop() {
        // Cleared before the disable writes so the next tick stops reading counters and shows the
        // last totals instead.
        runFlag = false;
        try {
            for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                dataPtnGenSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 0);
            }
            for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                dataPtnCheckerSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 0);
            }
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * ORs bit 0 of each generator's enable register, so one enabled generator is enough to return
     * true; a failed read counts as disabled.
     */
    public boolean isRunning(){
        int val = 0;
        for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
            try {
                int data = dataPtnGenSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET);

                val |= data & 1;
            }  catch (IOException ex){
                AppMain.myLogger.severe(ex.toString());
            }
        }
        return val != 0;
    }

    /**
     * Applies a new combo selection: stores the value, toggles the start button if it is selected,
     * then writes the pattern to every generator and checker. An unchanged selection writes
     * nothing.
     */
    public void setDataPatternType() {
        int newDataPtnId = 1<<bvController.comboBoxXcvrDataType.getSelectionModel().getSelectedIndex();
        if (currentDataPtnVal != newDataPtnId)
        {
            currentDataPtnVal = newDataPtnId;

            if (bvController.buttonXcvrStart.isSelected())
            {
                // fire toggles the button's selected state and raises its action event; the style
                // id then follows the new state.
                bvController.buttonXcvrStart.fire();
                if (bvController.buttonXcvrStart.isSelected())
                    bvController.buttonXcvrStart.setId("stopButton");
                else bvController.buttonXcvrStart.setId("startButton");
            }

            try {
                for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                    dataPtnGenSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, currentDataPtnVal);
                }
                for(SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray)
                {
                    dataPtnCheckerSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, currentDataPtnVal);
                }
            }  catch (IOException ex){
                AppMain.myLogger.severe(ex.toString());
            }
        }
    }

    /**
     * For each generator, waits while bit 0 of offset 8 is still set, then sets it to request one
     * injected error.
     */
    public void insertError() {
        try {
            for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                int counter = 0;
                int v;
                // The sixth read logs and returns without being checked, which also skips adding
                // to insertedErrCnt.
                do {
                    v = dataPtnGenSlaveService.slaveRead32(INJECT_ERROR_REGISTER_OFFSET);
                    counter++;
                    if(counter > 5)
                    {
                        AppMain.myLogger.severe("TransceiverGXBCustom.ClockNotRunning");
                        return;
                    }
                } while (1 == ((v >> INJECT_ERROR_BIT) & 1));
                dataPtnGenSlaveService.slaveWrite32(INJECT_ERROR_REGISTER_OFFSET, 1 << INJECT_ERROR_BIT);

            }
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }
        // Adds one error per channel, even when an IOException stopped the loop before every
        // generator was written.
        insertedErrCnt += numOfChannel;
    }

    /**
     * Writing bit 1 of each checker's counter control register resets its counters; the local
     * error tallies are zeroed to match, but numOfBitsTotal keeps its value until the next tick.
     */
    public void clearError() {
        try {
            for(SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray)
            {
                dataPtnCheckerSlaveService.slaveWrite32(COUNTER_CONTROL_REGISTER_OFFSET, 1 << RESET_COUNTERS_BIT);

            }
        }  catch (IOException ex){
            AppMain.myLogger.severe(ex.toString());
        }
        insertedErrCnt = 0;
        errorsTotal = BigInteger.ZERO;
        errorRateTotal = BigDecimal.ZERO;
        bvController.labelXcvrInsertError.setText(String.format("Inserted Errors: %d", insertedErrCnt));
    }

    /**
     * When the port becomes selected, the start button is synced to runFlag and the combo box to
     * the stored pattern.
     */
    public void setPortSelectd(boolean isSelected) {
        portSelected = isSelected;
        if (portSelected) {
            bvController.buttonXcvrStart.setSelected(runFlag);
            if (bvController.buttonXcvrStart.isSelected())
                bvController.buttonXcvrStart.setId("stopButton");
            else
                bvController.buttonXcvrStart.setId("startButton");

            updateDataType();
        }
    }

    public boolean isPortSelectd(){
        return portSelected;
    }

    public int getNumOfChannel() {
        return numOfChannel;
    }

    /**
     * Returns the list object itself, so callers see later additions and the clear in close.
     */
    public ArrayList<SlaveService> getLoopbackContServiceArray()
    {
        return loopbackContServiceArray;
    }

    public ArrayList<SlaveService> getReconfigServiceArray()
    {
        return reconfigServiceArray;
    }

    public ArrayList<SlaveService> getDefaultPmaServiceArray()
    {
        return defaultPmaServiceArray;
    }


    /**
     * Read-modify-write of register 0x1508 on each reconfiguration service, clearing only bit 0
     * and keeping the other bits; any exception ends the loop at that service.
     */
    public void disableBackgroundTraining()
    {
        try{
            int len = reconfigServiceArray.size();
            for(int i=0; i<len; i++)
            {
                SlaveService service = reconfigServiceArray.get(i);
                int data = service.slaveRead32(0x1508);
                service.slaveWrite32(0x1508, (data & ~1));
            }
        } catch (Exception e){
            AppMain.myLogger.severe(e.toString());
        }
    }

    /**
     * Same read-modify-write as disableBackgroundTraining, but sets bit 0.
     */
    public void enableBackgroundTraining()
    {
        try{
            int len = reconfigServiceArray.size();
            for(int i=0; i<len; i++)
            {
                SlaveService service = reconfigServiceArray.get(i);
                int data = service.slaveRead32(0x1508);
                service.slaveWrite32(0x1508, (data | 1));
            }
        } catch (Exception e){
            AppMain.myLogger.severe(e.toString());
        }
    }

    @Override
    public void close() {
        // Cleared first so a tick that still runs during shutdown does nothing.
        keepGoing = false;
        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                // Waits at most two tick periods, 600 ms, for a running tick to finish.
                exec.awaitTermination(DELAY * 2, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
            if (null != dataPtnGenSlaveService) {
                dataPtnGenSlaveService.closeService();
                dataPtnGenSlaveService = null;
            }
        }
        for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
            if (null != dataPtnCheckerSlaveService) {
                dataPtnCheckerSlaveService.closeService();
                dataPtnCheckerSlaveService = null;
            }
        }
        for (SlaveService freqCounterService : freqCounterServiceArray) {
            if (null != freqCounterService) {
                freqCounterService.closeService();
                freqCounterService = null;
            }
        }
        for (SlaveService loopbackContService : loopbackContServiceArray) {
            if (null != loopbackContService) {
                loopbackContService.closeService();
                loopbackContService = null;
            }
        }
        for (SlaveService reconfigService : reconfigServiceArray) {
            if (null != reconfigService) {
                reconfigService.closeService();
                reconfigService = null;
            }
        }

        // Emptied so a later init fills the lists afresh instead of adding duplicate services.
        dataPtnGenSlaveServiceArray.clear();dataPtnCheckerSlaveServiceArray.clear();freqCounterServiceArray.clear();
        loopbackContServiceArray.clear(); reconfigServiceArray.clear();
    }

    /**
     * Component path names, one service per entry, read by init.
     */
    protected ArrayList<String> dataGeneratorPathNameArray = new ArrayList<>();
    protected ArrayList<String> dataCheckerPathNameArray = new ArrayList<>();
    protected ArrayList<String> freqCounterPathNameArray = new ArrayList<>();
    protected ArrayList<String> loopbackContPathNameArray = new ArrayList<>();
    protected ArrayList<String> reconfigPathNameArray = new ArrayList<>();
    protected ArrayList<String> defaultPmaPathNameArray = new ArrayList<>();
    protected ArrayList<String> xcvrType = new ArrayList<>();
    /**
     * Lane count used to size errorsArray and freqArray, for the all-synced masks and for
     * averaging; zero makes the integer percentage in updateSpeed throw.
     */
    protected int numOfChannel;
    /**
     * Multiplier applied to raw frequency-counter readings before dividing by 1000.
     */
    protected int bitWidth;
    private ScheduledThreadPoolExecutor exec;
    private final static int DELAY = 300; // timer delay in milliseconds
    private boolean keepGoing = true;
    /**
     * Grows by numOfChannel per insertError call and returns to zero in clearError and init.
     */
    private int insertedErrCnt;
    private long freqRead;
    /**
     * Scaled frequency per counter, rewritten on each running tick.
     */
    public float[] freqArray;
    public DataRate dataRate;
    /**
     * Written on the executor thread in updateSpeed; the label reads a copy taken before the next
     * tick zeroes it.
     */
    private int ptnLockCnt;

    private final ArrayList<SlaveService> dataPtnGenSlaveServiceArray = new ArrayList<>();
    private final ArrayList<SlaveService> dataPtnCheckerSlaveServiceArray = new ArrayList<>();
    private final ArrayList<SlaveService> freqCounterServiceArray = new ArrayList<>();
    protected final ArrayList<SlaveService> loopbackContServiceArray = new ArrayList<>();
    protected final ArrayList<SlaveService> reconfigServiceArray = new ArrayList<>();
    private final ArrayList<SlaveService> defaultPmaServiceArray = new ArrayList<>();
    /**
     * One-hot pattern value shared by generators and checkers; the initial 8 matches combo index
     * 3.
     */
    private int currentDataPtnVal = 1 << 3;
    // true if current port is selected
    private boolean portSelected = false;
    /**
     * Volatile because start and stop write it while the executor thread reads it every tick.
     */
    private volatile boolean runFlag = false;

    /**
     * Totals from the last completed tick, redrawn while stopped.
     */
    private BigInteger numOfBitsTotal = BigInteger.ZERO;
    private BigInteger errorsTotal = BigInteger.ZERO;
    protected BigInteger[] errorsArray;
    private BigDecimal errorRateTotal  = BigDecimal.ZERO;
    private static final int pllLockMask = 1;
    /**
     * Offsets are relative to each service's own component, so a register offset is meaningful
     * only with the service type it is used on.
     */
    private static final int ENABLE_REGISTER_OFFSET = 0x00000000;
    private static final int ENABLE_BIT = 0x00000000;
    private static final int PATTERN_SET_REGISTER_OFFSET = 0x00000004;
    /**
     * Shares offset 8 with COUNTER_CONTROL_REGISTER_OFFSET, but this one is used only on
     * generators and that one only on checkers.
     */
    private static final int INJECT_ERROR_REGISTER_OFFSET = 0x00000008;
    private static final int INJECT_ERROR_BIT = 0x00000000;
    private static final int IS_LOCKED_BIT = 0x00000001;
    private static final int COUNTER_CONTROL_REGISTER_OFFSET = 0x00000008;
    private static final int SNAP_COUNTERS_BIT = 0x00000000;
    private static final int RESET_COUNTERS_BIT = 0x00000001;
    private static final int VALID_BIT = 0x00000008;
    private static final int BITS_COUNTER_L_REGISTER_OFFSET = 0x0000000C;
    private static final int BITS_COUNTER_H_REGISTER_OFFSET = 0x00000010;
    private static final int ERROR_COUNTER_L_REGISTER_OFFSET = 0x00000014;
    private static final int ERROR_COUNTER_H_REGISTER_OFFSET = 0x00000018;
}
