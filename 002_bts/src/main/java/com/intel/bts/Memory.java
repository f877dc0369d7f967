/*
 * Drives a memory traffic test in an FPGA design through two register services, one for the driver
 * block and one for a frequency counter, and mirrors its state in the view. init reads the current
 * data size into the slider, checks calibration, and adopts whatever run state the hardware
 * already reports. It then starts a single-thread executor that polls every DELAY ms and hands
 * each refresh to the FX thread. start, stop, insertError, clearError and changeDramNumOfAddr
 * write the control or size registers, while the volatile keepGoing flag gates polling across the
 * executor and FX threads. close stops the timer, shuts down the executor, and releases both
 * services.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.paint.Color;

public class Memory extends BtsModule implements StopWatch.TimerCallback{
    
    public Memory(BTS bts,BtsConst.ImageType imageType) {
    	super(bts);
    	
    	btsImageType = imageType;
    	btsTabType = BtsConst.TabType.DRAM;
    }
    
    @Override
    public boolean init() {
    	// The stopwatch calls ring() back once per 1000 ms tick to refresh the on-screen clock.
    	dramStopWatch = new StopWatch(1000,this);
    	clock = new DigitClock();
    	clock.setLayoutX(10);
    	clock.setLayoutY(10);
    	btsView.paneDramTimer.getChildren().add(clock);
    	try{
    		masterDriverSlaveService = new SlaveService(clientApp,
    				SysConService.DeviceType.FPGA, bts.fpgaIndex, 
    				masterDriverTypeName, masterDriverPathName);
    		
    		freqCounterSlaveService = new SlaveService(clientApp,
    				SysConService.DeviceType.FPGA, bts.fpgaIndex, 
    				masterFreqCntTypeName, masterFreqCntPathName);
    		
    		readDataSizeIndex();
    		btsView.sliderDramAddr.setValue(sliderVal);
    		btsView.labelDramAddrVal.setVisible(true);
    		btsView.labelDramAddrVal.setText(dataSizeStrArray[sliderVal]);
    		// The label is placed under the slider thumb, e.g. for a slider width of 310 and a max
    		// of 9 each step is 300/9≈33.3, so index 4 sits about 133 px from the slider's left
    		// edge, less 6 px.
    		double stepWidth = (btsView.sliderDramAddr.getWidth() - 10)/btsView.sliderDramAddr.getMax();
    		btsView.labelDramAddrVal.setLayoutX(btsView.sliderDramAddr.getLayoutX() + sliderVal*stepWidth - 6);
    		if(!CalibrationCheck()){
    			String msg = String.format("DDR calibration Failed, test won't work.");
    			MsgBox.errDialog("Error", msg);
                AppMain.myLogger.severe(msg);
                // Returns true without creating the executor, so no polling happens, and close()
                // copes because it checks exec for null.
                return true;
            }
    		// Syncs the buttons and slider with a test the hardware may already be running, e.g.
    		// one left running by an earlier session.
    		keepGoing = runningCheck();
    		btsView.buttonDramStart.setDisable(keepGoing);
    		btsView.buttonDramStop.setDisable(!keepGoing);
    		btsView.sliderDramAddr.setDisable(keepGoing);
    		btsView.buttonDramInsertErr.setDisable(!keepGoing);
    		btsView.buttonDramClear.setDisable(!keepGoing);
    		
    		//Start job
    		if(keepGoing){ //stopWatch will start here.
    			dramStopWatch.start();
    		}    		
    		
    		exec = new ScheduledThreadPoolExecutor(1);
    		class dramTask implements Runnable{
    			public void run(){
    				if(keepGoing)
    					Platform.runLater(()->{
    						// An update queued before close() or stop() does nothing.
    						if(keepGoing)
    							updateDram();
    					});//Platform.runLater
    			}//run
    		}//dramTask
    		exec.scheduleWithFixedDelay(new dramTask(), 0, DELAY, TimeUnit.MILLISECONDS);
    		return true;
    	}catch(IOException ex){
    		AppMain.myLogger.severe(ex.toString());
    		// Reached when either SlaveService constructor fails, since readDataSizeIndex and the
    		// checks catch their own exceptions.
    		return false;
    	}
    }
    /**
     * @return true if calibration is done.
     * */
    private boolean CalibrationCheck() {
        // Bit 4 of the init status register must be set, and a missing service or a failed read
        // counts as not calibrated.
        if(masterDriverSlaveService==null){
            return false;
        }
        try{
        	int stat = masterDriverSlaveService.slaveRead32(INIT_STATUS_OFF);
            if((stat & 0x00000010) != 0x00000010)
                return false;
            else
                return true;
        }catch(IOException ex){
        	AppMain.myLogger.severe(ex.toString());
            return false;
        }
    }
    
    /**
     * @return true if bits [1:0] are set.
     * */
    private boolean runningCheck() {
        // Both bit 0 and bit 1 must be set, so a status of 0x01 alone returns false.
        if(masterDriverSlaveService==null){
            return false;
        }
        try{
            int stat = masterDriverSlaveService.slaveRead32(INIT_STATUS_OFF);
            if((stat & 0x00000003) != 0x00000003)
                return false;
            else
                return true;
        }catch(IOException ex){
        	AppMain.myLogger.severe(ex.toString());
            return false;
        }
    }
    
    /**
     * This function should only work if driver is running and status is correct.
     * */
    private void updateDram() {
        try{
            // Masking with 0xFFFFFFFFL reads each register as an unsigned 32-bit count.
            long totalTime = masterDriverSlaveService.slaveRead32(TOTAL_TIME_OFF) & 0xFFFFFFFFL;
            long txTime = masterDriverSlaveService.slaveRead32(TX_TIME_OFF) & 0xFFFFFFFFL;
            long rawFreq = masterDriverSlaveService.slaveRead32(RAW_FREQ_OFF) & 0xFFFFFFFFL;
            long refClk = freqCounterSlaveService.slaveRead32(0) & 0xFFFFFFFFL;
            // If totalTime is not larger than txTime, including both being zero, the last good
            // ratio is reused, which also avoids a division by zero.
            double ratio = previousRatio;
            if(totalTime > txTime){
                ratio = (double)txTime/totalTime;
            }
            // Handle Progress Bar.    offset 0x28 (10.2%) (%width used)
            double percent = masterDriverSlaveService.slaveRead32(PERCENT_OFF)/100.0;
            // The register holds hundredths of a percent, e.g. 4000 gives 40.0%, and with a ratio
            // of 0.25 the bars become 0.4 total, 0.1 read and 0.3 write. Values above 100% leave
            // the bars unchanged.
            if(percent<=100.0){
            	btsView.progressBarDramTotal.setProgress(percent/100);
            	btsView.progressBarDramRead.setProgress((percent*ratio)/100);
            	btsView.progressBarDramWrite.setProgress((percent*(1.0-ratio))/100);
            	btsView.labelDramTotalPercent.setTextFill((percent > 50.0)?Color.WHITE:Color.BLACK);                   
                btsView.labelDramTotalPercent.setText(String.format("%.2f%%", percent));        
                btsView.labelDramReadPercent.setText(String.format("%.2f%%", (percent*ratio)));         
                btsView.labelDramWritePercent.setText(String.format("%.2f%%", (percent*(1.0-ratio))));
            }
            // Handle Read/Write MBps and the Total MBps.offset 0x24
            double total = masterDriverSlaveService.slaveRead32(MBPS_OFF)/100.0;
            btsView.labelDramRead.setText(String.format("Read : %4.2f MBps", total*ratio));
            btsView.labelDramWrite.setText(String.format("Write : %4.2f MBps", total*(1.0-ratio)));
            btsView.labelDramTotal.setText(String.format("Total : %5.2f MBps", total));
            
            // handle detected error. offset 0x20
            long errCnt = masterDriverSlaveService.slaveRead32(ERROR_OFF) & 0xFFFFFFFFL;
            btsView.labelDramDetectError.setText(String.format("Detected Errors : %d", errCnt));
            
            // Handle freq and mt/s offset 0x14
            float rClk = refClk/1000f;
            // Raw value times 8 divided by 1000, e.g. 200000 gives 1600.0 shown as MT/s. The
            // reference count divided by 1000 is shown as MHz.
            float dataRate = (rawFreq*8)/1000f;
            btsView.labelDramFreq.setText("Ref Clock : "+rClk+" MHz");
            btsView.labelDramDataRate.setText("Data Rate : "+dataRate+" MT/s");
            
            previousRatio = ratio;
            
        }catch(IOException ex){
        	AppMain.myLogger.severe(ex.toString());
        }
    }
    
    /**
     * The counter counts clicks locally and is reset only by clearError.
     */
    public void insertError(){
        try {
        	masterDriverSlaveService.slaveWrite32(CTRL_OFF, 0x80000001);            
            btsView.labelDramInsertedError.setText("Inserted Errors : " + Integer.toString(++injErrCnts));
        } catch (IOException ex) {
        	AppMain.myLogger.severe(ex.toString());
        }
    }
    
    public void clearError(){
        try {            
            masterDriverSlaveService.slaveWrite32(CTRL_OFF, 0x80000002);
            injErrCnts = 0;
            btsView.labelDramDetectError.setText("Detected Errors : 0");
            btsView.labelDramInsertedError.setText("Inserted Errors : 0");
        } catch (IOException ex) {
        	AppMain.myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Polling is paused and the thread sleeps two polling periods so that no queued update reads
     * registers while the size register is rewritten, after which the previous run state is
     * restored.
     */
    public void changeDramNumOfAddr(int value){
    	if(value != sliderVal){	
    		try {
                boolean temp = keepGoing;
                keepGoing = false;
                Thread.sleep(DELAY*2); // make sure the exec job aren't accessing register
    			sliderVal = value;
    	        masterDriverSlaveService.slaveWrite32(DATA_SIZE_OFF, dataSizeArray[sliderVal] );
    	        btsView.labelDramAddrVal.setText(dataSizeStrArray[sliderVal]);
                keepGoing = temp;
    		} catch (InterruptedException | IOException ex) {
    			AppMain.myLogger.severe(ex.toString());
    		}
    	}
    }
    
    /**
     * Maps the hardware size register back to a table index. If no entry matches or the read
     * fails, sliderVal keeps its previous value, 4 (16M) at first.
     */
    public void readDataSizeIndex(){
    	try {
			int dataSize = masterDriverSlaveService.slaveRead32(DATA_SIZE_OFF);
			for(int i=0; i<dataSizeArray.length; i++)
				if(dataSize == dataSizeArray[i]){
					sliderVal = i;
					return;
				}
		} catch (IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
    }
    
    @Override
    public void ring() {
    	// Elapsed ms become hh:mm:ss with hours wrapped at 100 to stay two digits, e.g. 3,725,000
    	// ms gives 3725 s, shown as 01:02:05.
    	Integer ms   = dramStopWatch.getMs();
    	Integer seconds   = ms / 1000;
    	Integer h  = seconds / 3600 % 100;
    	Integer m  = (seconds % 3600) / 60;
    	Integer s  = (seconds % 3600) % 60;
    	// The text is posted to the FX thread because the clock is a scene node.
    	Platform.runLater(()->{clock.refreshDigits(String.format("%02d:%02d:%02d",h,m,s));});
    }
    
    public void start(){
    	try{
    		masterDriverSlaveService.slaveWrite32(CTRL_OFF, 0x80000000);
            // The settle wait comes before keepGoing is set, so polling resumes only after the
            // control write.
            Thread.sleep(DELAY / 2); // Wait for settling
        }catch(InterruptedException|IOException ex){
        	AppMain.myLogger.severe(ex.toString());
        }
        keepGoing = true;
        clock.refreshDigits("00:00:00");
        dramStopWatch.start();
    }
    
    public void stop(){
    	// Cleared first so the executor and any queued FX update stop touching registers before
    	// the control register is written.
    	keepGoing = false;
        dramStopWatch.stop();
        try{
            masterDriverSlaveService.slaveWrite32(CTRL_OFF, 0x00000000);
        }catch(IOException ex){
        	AppMain.myLogger.severe(ex.toString());
        }  	    	
    }
    
    public int getDataSize(){
    	return dataSizeArray[sliderVal];
    }
    
    @Override
    public void close(){
    	//Close Resources
        if(keepGoing){
            keepGoing = false;
            dramStopWatch.stop();
            clock.refreshDigits("00:00:00");
        }
        
        // Waits up to two polling periods for a running task, and nulls the reference so a second
        // close() skips this step, as the null checks on the services do below.
        if(null!=exec && !exec.isShutdown()){
        	exec.shutdown();
        	try {
				exec.awaitTermination(DELAY*2, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				AppMain.myLogger.severe(ex.toString());
			}
        	exec = null;
        }
        
        if(null!=masterDriverSlaveService){
        	masterDriverSlaveService.closeService();
        	masterDriverSlaveService = null;
        }

        if(null!=freqCounterSlaveService){
        	freqCounterSlaveService.closeService();
        	freqCounterSlaveService = null;
        }
        
    }	
    
    
    
    private final String masterDriverTypeName = "master_driver_msgdma.csr";
    private final String masterDriverPathName = "master_driver_msgdma_0";
    
    private final String masterFreqCntTypeName = "freq_counter.csr";
    private final String masterFreqCntPathName = "freq_counter_0";
    
    /**
     * Indexed by slider position in step with dataSizeStrArray, with 10 entries each. The top
     * entries are negative as int, yet matching in readDataSizeIndex still works because both
     * sides are compared as raw 32-bit ints.
     */
    private final int dataSizeArray[] =   {0x00010000, 0x00040000, 0x00100000, 0x00400000, 
    		 							   0x01000000, 0x04000000, 0x10000000, 0x40000000, 
    		 							   0x80000000, 0xFFFFFFC0};
	
	private final String[] dataSizeStrArray = {
			"64K", "256K", "1M", "4M", "16M", "64M", "256M", "1GB", "2GB", "4GB"
	};
		
	private SlaveService masterDriverSlaveService;
    private SlaveService freqCounterSlaveService;
	private ScheduledThreadPoolExecutor exec;
	private final static int DELAY = 200;
	private StopWatch dramStopWatch;
	private DigitClock clock;
	
	/**
	 * Volatile because it is written on the FX thread and read by the executor thread.
	 */
	private volatile boolean keepGoing = false;
	
	// Register Offsets.
    /*
     * 0x00: Init Status
     *          Bit 4 (0x10) - Calibration Completed
     * 0x04: Ctrl Register
     * 0x0C: DATA Size Register
     * 0x14: Raw Freq
     * 0x18: TX Time
     * 0x1C: Total Time
     * 0x20: Error Count
     * 0x24: MBytes/Sec  (1500 if 15.00 MBps)
     * 0x28: Percent     (1000 if 10.00%)
     */
    private final static int INIT_STATUS_OFF = 0x00;
    private final static int CTRL_OFF = 0x04;   
    private final static int DATA_SIZE_OFF = 0x0C;     
    private final static int RAW_FREQ_OFF = 0x14;
    private final static int TX_TIME_OFF = 0x18;
    private final static int TOTAL_TIME_OFF = 0x1C; 
    private final static int ERROR_OFF = 0x20;
    private final static int MBPS_OFF = 0x24;
    private final static int PERCENT_OFF = 0x28;
    
    /**
     * Fallback read/write split used when the time registers give no usable ratio.
     */
    private double previousRatio = 0.0;
    private int injErrCnts = 0;    
    private int sliderVal = 4;  
}
