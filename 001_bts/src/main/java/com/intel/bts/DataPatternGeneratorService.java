/*
 * Drives a data pattern generator through Tcl commands sent with ClientApp.runCmd. The constructor
 * claims the service exclusively through SysConService; each method then sends one command with
 * claimedServicePath quoted as a single Tcl word.
 */
package com.intel.bts;

import java.io.IOException;

public class DataPatternGeneratorService extends SysConService {

	    /*
	     * Claims a DATA_PATTERN_GENERATOR service in exclusive mode for the given device and service name.
	     */
	    public DataPatternGeneratorService(ClientApp capp, DeviceType dtype, int dindex, String sname) throws IOException {
	                
			super(capp, ServiceType.DATA_PATTERN_GENERATOR, dtype, dindex, "", sname, 0, 0, AccessMode.EXCLUSIVE); 
	    }
	    
	    public void dataPtnGenStart () throws IOException {
	    	clientApp.runCmd(String.format("data_pattern_generator_start %s", TclUtilities.tclQuote(claimedServicePath)));
	    }
	    public void dataPtnGenStop () throws IOException {
	    	clientApp.runCmd(String.format("data_pattern_generator_stop %s", TclUtilities.tclQuote(claimedServicePath)));
	    }
	    public String dataPtnGenGetPtn () throws IOException {
	    	return clientApp.runCmd(String.format("data_pattern_generator_get_pattern %s", TclUtilities.tclQuote(claimedServicePath)));
	    }
	    public void dataPtnGenSetPtn (String dataPtnType) throws IOException {
	    	// dataPtnType is inserted unquoted, so it must already be one valid Tcl word.
	    	clientApp.runCmd(String.format("data_pattern_generator_set_pattern %s %s", TclUtilities.tclQuote(claimedServicePath), dataPtnType));
	    }
	    public void dataPtnGenInjectErr () throws IOException {
	    	clientApp.runCmd(String.format("data_pattern_generator_inject_error %s", TclUtilities.tclQuote(claimedServicePath)));
	    }
}
