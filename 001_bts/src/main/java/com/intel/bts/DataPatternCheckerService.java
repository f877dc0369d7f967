/*
 * Drives a data pattern checker through Tcl commands sent with ClientApp.runCmd. The constructor
 * claims the service exclusively through SysConService, and each method then sends one command
 * naming claimedServicePath as a single quoted Tcl word, returning the raw reply where there is
 * one.
 */
package com.intel.bts;

import java.io.IOException;

public class DataPatternCheckerService extends SysConService {

    /*
     * Claims a DATA_PATTERN_CHECKER service in exclusive mode for the given device and service name.
     */
    public DataPatternCheckerService(ClientApp capp, DeviceType dtype, int dindex, String sname) throws IOException { 
                
		super(capp, ServiceType.DATA_PATTERN_CHECKER, dtype, dindex, "", sname, 0, 0, AccessMode.EXCLUSIVE); 
    }
    
    public void dataPtnCheckerStart () throws IOException {
    	clientApp.runCmd(String.format("data_pattern_checker_start %s", TclUtilities.tclQuote(claimedServicePath)));
    }
    public void dataPtnCheckerStop () throws IOException {
    	clientApp.runCmd(String.format("data_pattern_checker_stop %s", TclUtilities.tclQuote(claimedServicePath)));
    }
    public String dataPtnCheckerGetPtn () throws IOException {
    	return clientApp.runCmd(String.format("data_pattern_checker_get_pattern %s", TclUtilities.tclQuote(claimedServicePath)));
    }
    public void dataPtnCheckerSetPtn (String dataPtnType) throws IOException {
    	// dataPtnType is inserted unquoted, so it must already be one valid Tcl word.
    	clientApp.runCmd(String.format("data_pattern_checker_set_pattern %s %s", TclUtilities.tclQuote(claimedServicePath), dataPtnType));
    }
    public String[] dataPtnCheckerGetData () throws IOException {
    	String resp = clientApp.runCmd(String.format("data_pattern_checker_get_data %s", TclUtilities.tclQuote(claimedServicePath)));
    	// Split on single spaces, e.g. "a b c" gives three elements; two adjacent spaces give an
    	// empty element.
    	return resp.split(" ");
    }
    public void dataPtnCheckerResetCounters () throws IOException {
    	clientApp.runCmd(String.format("data_pattern_checker_reset_counters %s", TclUtilities.tclQuote(claimedServicePath)));
    }
    public boolean dataPtnCheckerIsLocked () throws IOException {
    	String resp = clientApp.runCmd(String.format("data_pattern_checker_is_locked %s", TclUtilities.tclQuote(claimedServicePath)));
    	// matches requires the whole reply to be "0"; any other reply, including an empty one,
    	// gives true.
    	return !resp.matches("0") ? true : false;
    }
    public String dataPtnCheckerCheckStatus () throws IOException {
    	return clientApp.runCmd(String.format("data_pattern_checker_check_status %s", TclUtilities.tclQuote(claimedServicePath)));
    }
}
