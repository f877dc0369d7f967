/*
 * Wraps an exclusively claimed loopback service: the constructor claims it through SysConService
 * with zero address and size, and each method sends one loopback command for the claimed path to
 * the server.
 */
package com.intel.bts;

import java.io.IOException;

/**
 * objective : handle Loopback-related services
 */
public class LoopbackService extends SysConService {
    // constructor
    public LoopbackService(ClientApp capp,
                        DeviceType dtype,
                        int dindex,
                        String sname) throws IOException {
        
        super(capp, ServiceType.LOOPBACK, dtype, dindex, "", sname, 0, 0, AccessMode.EXCLUSIVE);
        
    }

    public void loopbackStart() throws IOException {
        // The path is Tcl-quoted so a path containing spaces or brackets stays one argument.
        clientApp.runCmd(String.format("loopback_start %s", TclUtilities.tclQuote(claimedServicePath)));
    }

    public void loopbackStop() throws IOException {
        clientApp.runCmd(String.format("loopback_stop %s", TclUtilities.tclQuote(claimedServicePath)));
    }

    public String loopbackGetBytes() throws IOException {
        // The reply is returned as the server's raw text; callers must parse the byte count
        // themselves.
        return clientApp.runCmd(String.format("loopback_get %s bytes", TclUtilities.tclQuote(claimedServicePath)));
    }

    public String loopbackGetErrors() throws IOException {
        return clientApp.runCmd(String.format("loopback_get %s errors", TclUtilities.tclQuote(claimedServicePath)));
    }

    public String loopbackGetSeconds() throws IOException {
        return clientApp.runCmd(String.format("loopback_get %s seconds", TclUtilities.tclQuote(claimedServicePath)));
    }

}
