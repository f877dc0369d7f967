package com.intel.bts;

import java.io.IOException;

public class DeviceGetDesign {
	private final ClientApp clientApp;
	public DeviceGetDesign(ClientApp capp) {
		this.clientApp = capp;
	}

	public String getDesignName(String devicePath) {
		try {
			// devicePath is sent as one Tcl word. Returns null on IOException.
			return clientApp.runCmd(String.format("device_get_design %s", TclUtilities.tclQuote(devicePath)));
		} catch(IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
		return null;
	}
}
