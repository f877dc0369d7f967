/*
 * Reads probe data, writes source data and fetches instance info on an exclusively claimed ISSP
 * service through ClientApp.runCmd.
 */
package com.intel.bts;

import java.io.IOException;

public class IsspService extends SysConService {
	public IsspService(ClientApp capp, DeviceType dtype, int dindex, String sname) throws IOException{
		super(capp, ServiceType.ISSP, dtype, dindex, "", sname, 0, 0, AccessMode.EXCLUSIVE);		
	}
	public int isspReadProbeData() throws IOException {
		String resp = clientApp.runCmd(String.format("issp_read_probe_data %s" , TclUtilities.tclQuote(claimedServicePath)));
		// Decoding as long lets a 32-bit reply such as "0xffffffff" parse; intValue then gives -1.
		return Long.decode(resp).intValue();
	}
	public void isspWriteSourceData(int data) throws IOException {
		// Masks to an unsigned value, e.g. -1 is sent as 4294967295.
		long dataL = data&0xffffffffL;
		clientApp.runCmd(String.format("issp_write_source_data %s %s" , TclUtilities.tclQuote(claimedServicePath), Long.toString(dataL)));
	}
	public String[] isspGetInstanceInfo() throws IOException {
		String resp = clientApp.runCmd(String.format("issp_get_instance_info %s" , TclUtilities.tclQuote(claimedServicePath)));
		return resp.trim().split(" ");
	}
	public String getServicePaths() {
		return claimedServicePath;
	}
}
