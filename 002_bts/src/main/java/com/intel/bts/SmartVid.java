/*
 * Drives the SmartVID page: it opens FPGA slave services, polls an adapter for a VID code, and
 * writes a matching regulator setting to pio_0. init sets up the services and starts a
 * single-thread scheduler that runs updateSmartVid periodically. updateSmartVid takes its voltage
 * either from the adapter or from the combo box, converts it to a regulator value and writes it
 * once for each time apply_flag is set. close stops the scheduler before it releases the services.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class SmartVid extends BtsModule
{

public SmartVid(BtsView bv)
{
super(bv);
tabName = BtsView.TabName.SVID;
fpgaImageType = ProgrammerApp.ImageType.SVID;
}

@Override
public boolean init()
{
try
	{
	// If any call in this block throws, the method logs the exception and returns false, and any
	// services created before the failure stay assigned.
	adapterSlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "adapter_logic.slv", "adapter_logic");
	svidSlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "altera_vid.vid_ctl_avmm", "vid_0");
	pio0SlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "altera_avalon_pio.s1", "pio_0");
	// pio_1 exists only on PRD-1 chips. close releases it under the same test.
	if (btsView.chipVersion.equals("PRD-1"))
		{
		pio1SlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "altera_avalon_pio.s1", "pio_1");
		bvController.checkBoxSvidHighLogic.setVisible(true);
		}
	svidSlaveService.slaveWrite32(0, 0x0007);
	svidSlaveService.slaveWrite32(4, 0x404e21);
	// Wait for the adapter logic to become ready
	int i;
	// The loop polls adapter register 4 until it reads 1, making at most 1000 reads with no pause
	// between them. The value of i afterwards shows whether the wait timed out.
	for (i = 0; 1 != adapterSlaveService.slaveRead32(4) && i < 1000; i++);
	if (i >= 1000)
		{
		System.out.println("Adapter start wait");
		MsgBox.warnDialog("Warning", "SmartVID adapter start wait timeout!\nPlease make sure the SmartVID fuses programmed.");
		// With the flag cleared, updateSmartVid no longer queries the adapter in SVID mode. vr
		// then stays 0, so nothing is written.
		getSmartVidFlag = false;
		}
	else
		{
		// Pulses adapter register 0 with 1 then 0, then reads registers 8 and 12 and discards
		// them. This is the same sequence getSmartVID uses to fetch the codes.
		adapterSlaveService.slaveWrite32(0, 1);
		adapterSlaveService.slaveWrite32(0, 0);
		adapterSlaveService.slaveRead32(8);
		adapterSlaveService.slaveRead32(12);
		}
	// The update thread starts and init returns true even when the adapter wait timed out.
	setupUpdateThread(500);
	return true;
	}
catch (IOException ex)
	{
	AppMain.myLogger.severe(ex.toString());
	return false;
	}
catch (Exception ex)
	{
	AppMain.myLogger.severe(ex.toString());
	return false;
	}
}

private class smartVidTask implements Runnable
{

@Override
public void run()
{
if (keepGoing)
	updateSmartVid();
} // run()

} // class smartVidTask

/**
 * Any running executor is shut down and given up to 500 ms to finish before a new one replaces it.
 * The new task then runs immediately and again delay ms after each run completes.
 */
private void setupUpdateThread(int delay)
{
// While keepGoing is false, a task that starts running skips its update, which keeps the old
// executor from acting during the changeover.
keepGoing = false;
if (null != exec && ! exec.isTerminated())
	{
	exec.shutdown();
	try
		{
		exec.awaitTermination(500, TimeUnit.MILLISECONDS);
		}
	catch (InterruptedException ex)
		{
		AppMain.myLogger.severe(ex.toString());
		}
	exec = null;
	}
keepGoing = true;
exec = new ScheduledThreadPoolExecutor(1/* corePoolSize */);
exec.scheduleWithFixedDelay(new smartVidTask(), 0/* initialDelay */ , delay, TimeUnit.MILLISECONDS);
} // setupUpdateThread()

private void updateSmartVid()
{
int vr = 0;
if (bvController.radioButtonSvidUse.isSelected())
	{
	if (getSmartVidFlag)
		{
		getSmartVID();
		// The task runs on the executor thread, so label changes are posted to the JavaFX thread.
		// For VID 0x30 the desired voltage shows as 900mV.
		Platform.runLater(() ->
			{
			bvController.labelSvidCode.setText("VID Code: " + String.format("%xh", vid_code));
			bvController.labelSvidDesiredVolt.setText("Desired Voltage: " + String.format("%dmV", 800 + (vid_code - 28) * 5));
			});
		vr = vid2vr(vid_code);
		}
	}
else
	{
	// In manual mode each combo index adds 10 mV to 800 mV. Index 2 gives 820 mV, which becomes vr
	// 94 on Rev E1 (vequiv 1025000) and 22 on other boards.
	int index = bvController.comboBoxSvidVolt.getSelectionModel().getSelectedIndex();
	int vout = 800 + 10 * index;
	if (btsView.boardVersion.equals("Rev E1"))
		{
		int vequiv = (vout * 1000) / 4 * 5;
		vr = 98 - (vequiv - 1000000) / 6250;
		}
	else
		vr = 20 + (vout - 800) / 10;
	}
// apply_flag is cleared only after a write is attempted. If vr is 0, the request stays pending and
// is retried on the next run.
if (apply_flag && 0 != vr)
	{
	apply_flag = false;
	try
		{
		// For VIDs 28-63, vid2vr returns 63-98 on Rev E1 and 20-55 otherwise. All of these are
		// below 0x80, so OR-ing with 0x180 leaves the upper bits unchanged.
		pio0SlaveService.slaveWrite32(0, 0x180 | vr);
		}
	catch (IOException ex)
		{
		AppMain.myLogger.severe(ex.toString());
		}
	}
} // updateSmartVid()

private void getSmartVID()
{
try
	{
	int i;
	for (i = 0; 1 !=  adapterSlaveService.slaveRead32(4) && i < 1000; i++);
	// On timeout vid_code keeps its previous value, and updateSmartVid still converts it; a VID
	// never read (0) converts to 0, which is not written.
	if (i >= 1000)
		{
		MsgBox.warnDialog("Warning", "SmartVID adapter wait timeout!\nPlease make sure the SmartVID fuses programmed.");
		getSmartVidFlag = false;
		return;
		}
	// A 1-then-0 write to register 0 precedes reading the VID from register 8 and the temperature
	// code from register 12.
	adapterSlaveService.slaveWrite32(0, 1);
	adapterSlaveService.slaveWrite32(0, 0);
	vid_code = adapterSlaveService.slaveRead32(8);
	temp_code = adapterSlaveService.slaveRead32(12);
	}
catch (IOException ex)
	{
	AppMain.myLogger.severe(ex.toString());
	}
} //getSmartVID()

public void setLogicSize(int size)
{
try
	{
	pio1SlaveService.slaveWrite32(0, size);
	}
catch (IOException ex)
	{
	AppMain.myLogger.severe(ex.toString());
	}
} // setLogicSize()

/**
 * Scales the millivolt value for the VID by 8192/1000 and adds 1. VID 28 (800 mV) gives 6554 and
 * VID 63 (975 mV) gives 7988. Out-of-range codes are logged and return 0.
 */
public int vid2vout(int vid)
{
if (vid >= 28 && vid <= 63)
        return(((800 + (vid - 28) * 5) * 8192) / 1000 + 1);
else
	{
	AppMain.myLogger.severe("Invalid VID Code!");
	return 0;
	}
}

/**
 * Valid VIDs are 28-63; anything else, such as a VID never read, returns 0, which is never
 * written. VID 0x30 gives 78 on Rev E1 and 30 otherwise.
 */
public int vid2vr(int vid)
{

if (vid < 28 || vid > 63)
	return 0;
if (btsView.boardVersion.equals("Rev E1"))
	{
	int vout = 800 + (vid - 28) * 5;
	int vequiv = (vout * 1000) / 4 * 5;
	return 98 - (vequiv - 1000000) / 6250;
	}
else
	{
	int vout = 800 + (vid - 28) * 5;
	return 20 + (vout - 800) / 10;
	}
} //vid2vr()

public void resetVoltage()
{
try
	{
	// Writes the regulator value for VID 0x30 directly and does not check or clear apply_flag.
	int vr = vid2vr(0x30);
	pio0SlaveService.slaveWrite32(0, 0x180 | vr);
	}
catch (IOException ex)
	{
	AppMain.myLogger.severe(ex.toString());
	}
} // resetVoltage()

@Override
public void close()
{
// The executor is shut down first, with up to 400 ms to finish, so no scheduled update uses a
// service after it is closed and nulled below.
keepGoing = false;
if (null != exec && ! exec.isShutdown())
	{
	exec.shutdown();
	try
		{
		exec.awaitTermination(400, TimeUnit.MILLISECONDS);
		}
	catch (InterruptedException ex)
		{
		AppMain.myLogger.severe(ex.toString());
		}
	exec = null;
	}
if (null != adapterSlaveService)
	{
	adapterSlaveService.closeService();
	adapterSlaveService = null;
	}
if (null != svidSlaveService)
	{
	svidSlaveService.closeService();
	svidSlaveService = null;
	}
if (null != pio0SlaveService)
	{
	pio0SlaveService.closeService();
	pio0SlaveService = null;
	}
if (btsView.chipVersion.equals("PRD-1") && null != pio1SlaveService)
	{
	pio1SlaveService.closeService();
	pio1SlaveService = null;
	}
} // close()

private SlaveService adapterSlaveService;
private SlaveService svidSlaveService;
private SlaveService pio0SlaveService;
private SlaveService pio1SlaveService;
private ScheduledThreadPoolExecutor exec;
private static final int DELAY = 200; //  Milliseconds
private boolean keepGoing = true;

/**
 * Cleared when an adapter wait times out, and nothing in this class sets it back to true.
 */
public boolean getSmartVidFlag = true;
/**
 * Public request flag: each time it is set true, the next update writes the current regulator
 * value once.
 */
public boolean apply_flag = false;
private int vid_code;
private int temp_code;

} // class SmartVid
