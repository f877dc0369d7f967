/*
 * Sends one design_link command joining a design path to a device path and reports success as a
 * boolean.
 */
package com.intel.bts;

import java.io.IOException;

public class DesignLink {
	private final ClientApp clientApp;
	private final String designPath;
	private final String devicePath;

	public DesignLink(ClientApp aClient, String aDesignPath, String aDevicePath) {
		this.clientApp = aClient;
		this.designPath = aDesignPath;
		this.devicePath = aDevicePath;		
	}

	public boolean linkDesign() {
		try {
			String resp = clientApp.runCmd(String.format("design_link %s %s",
					TclUtilities.tclQuote(designPath),
					TclUtilities.tclQuote(devicePath)));
			AppMain.myLogger.info(String.format("design_link %s %s%nResult: %s", designPath, devicePath, 
					(resp.isEmpty())? "Link succeed!" : resp));
			// An empty reply means success; any reply text is logged and treated as failure, and
			// an IOException also gives false.
			return resp.isEmpty();
		} catch(IOException ex) {
			AppMain.myLogger.severe(ex.toString());
		}
		return false;
	}
}
