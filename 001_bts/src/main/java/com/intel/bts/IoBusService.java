/*
 * Reads and writes bytes over an exclusively claimed IO bus service with io_bus_access Tcl
 * commands sent through ClientApp.runCmd.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.ArrayList;

public class IoBusService extends SysConService {
	public IoBusService(ClientApp capp, DeviceType dtype, int index, String sername) throws IOException{
		super(capp, ServiceType.IO_BUS, dtype, index, "", sername, 0, 0, AccessMode.EXCLUSIVE);
	}
	public byte[] ioBusRead(int addr, int reg, int count) throws IOException {
		String resp = clientApp.runCmd(String.format("io_bus_access %s %s %s %s", 
			TclUtilities.tclQuote(claimedServicePath),
			Integer.toString(addr),
			Long.toString(reg),
			Long.toString(count))
		);
		// Each list element is read with Integer.decode, so decimal and 0x hex both work, then
		// cast to a byte, e.g. "0xff" becomes -1.
		ArrayList<String> valueArray = (ArrayList<String>)TclUtilities.splitTclList(resp);
		byte[] value = new byte[valueArray.size()];
		int i = 0;
		for(String tmp : valueArray) {
			value[i++] = (byte)(Integer.decode(tmp).intValue());
		}
		return value; 
	}
	public void ioBusWrite(int addr, byte[] data) throws IOException{
		String writeData = "";
		// Bytes are written as signed decimals, e.g. {1, (byte)0x80} gives "1 -128 ", sent as a
		// braced Tcl list with a count of 0.
		for(byte tmp : data) {
			writeData += Byte.toString(tmp) + " ";
		}
		clientApp.runCmd(String.format("io_bus_access %s %s {%s} %s", 
			TclUtilities.tclQuote(claimedServicePath),
			Integer.toString(addr),
			writeData,
			Long.toString(0L))
		);
	}
}
