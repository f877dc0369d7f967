/*
 * Reads and writes memory through a claimed interconnect master service by building master_read_*
 * and master_write_* Tcl commands for the claimed path and parsing the server's replies. Every
 * address is masked to an unsigned 32-bit value before formatting, and write data is masked to the
 * access width. Single reads return one decoded value, array reads split the space-separated
 * reply, and array writes send a braced Tcl list, sending nothing for an empty array.
 */
package com.intel.bts;

import java.io.IOException;

/**
 * objective : handle interconnect master related services
 */
public class MasterService extends SysConService {
    // constructor
    public MasterService(ClientApp capp,
                        DeviceType dtype,
                        int dindex,
                        String sname,
			int addr,
			int size,
                        AccessMode mode) throws IOException {

        super(capp, ServiceType.MASTER, dtype, dindex, "", sname, addr, size, mode);
        
    }
    
    // get service paths
    public String getServicePaths() {
        // Returns the path claimed by the superclass constructor.
        return claimedServicePath;
    }
    
    // Interconnect master readers & writers
    public int masterRead32(int addr) throws IOException {
        // Masking with 0xFFFFFFFFL reads the int as unsigned, so -4 (0xFFFFFFFC) is sent as
        // 4294967292 rather than as a negative number.
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_32 %s %s 1", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL)));
        // Long.decode accepts both 0x-prefixed hex and decimal replies; intValue keeps the low 32
        // bits, so 0xFFFFFFFF comes back as -1.
        return Long.decode(resp).intValue();
    }

    public void masterWrite32(int addr, int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        long dataL = data & 0xFFFFFFFFL;
        clientApp.runCmd(String.format("master_write_32 %s %s %s", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), Long.toString(dataL)));
    }

    public int masterRead16(int addr) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_16 %s %s 1", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL)));
        return Long.decode(resp).intValue();
    }

    public void masterWrite16(int addr, int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Only the low 16 bits are sent: -1 becomes 65535.
        long dataL = data & 0xFFFFL;
        clientApp.runCmd(String.format("master_write_16 %s %s %s", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), Long.toString(dataL)));
    }

    public int masterRead8(int addr) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_8 %s %s 1", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL)));
        return Long.decode(resp).intValue();
    }

    public void masterWrite8(int addr, int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Keeps the low byte, so 0x1234 is written as 52 (0x34).
        long dataL = data & 0xFFL;
        clientApp.runCmd(String.format("master_write_8 %s %s %s", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), Long.toString(dataL)));
    }

    public byte[] masterReadBytes(int addr, int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Unlike the single reads, the final argument is the caller's count instead of 1.
        String resp = clientApp.runCmd(String.format("master_read_8 %s %s %d", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), size));

        // split bytes and convert each number (in string) to byte type
        int counter = 0;
        // The array length follows the number of tokens in the reply, not the requested size.
        String[] respStrArray = resp.trim().split(" ");
        byte[] respBytes = new byte[respStrArray.length];
        for (String respStr : respStrArray) {
            // byteValue keeps the low 8 bits as a signed byte: a reply of 0xff becomes -1.
            respBytes[counter++] = Integer.decode(respStr).byteValue();
        }
        
        return respBytes;
    }

    public void masterWriteBytes(int addr, byte[] dataArray) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        long dataL;

        // An empty array sends no command at all.
        if (0 != dataArray.length) {
            // construct bytes in string with space delimited
            StringBuilder buf = new StringBuilder();
            String dataStr;
            for (byte data : dataArray) {
                // The & 0xFF undoes sign extension, so byte -1 is written as 255.
                dataL = data & 0xFF;
                buf.append(Integer.toString((int) dataL));
                buf.append(" ");
            }
            dataStr = buf.toString();
            
            // Braces make the space-separated values one Tcl list argument; the trailing space is
            // ignored by Tcl list parsing.
            clientApp.runCmd(String.format("master_write_8 %s %s { %s }", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), dataStr));
        }
    }

    public int[] masterReadHalfWords(int addr, int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_16 %s %s %d", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), size));

        // split half words and convert each number (in string) to int type
        int counter = 0;
        String[] respStrArray = resp.trim().split(" ");
        int[] respWords = new int[respStrArray.length];
        for (String respStr : respStrArray) {
            // Half-words are decoded through Long and narrowed to int, so values up to 0xFFFF are
            // kept unchanged.
            respWords[counter++] = Long.decode(respStr).intValue();
        }
        return respWords;
    }

    public void masterWriteHalfWords(int addr, int[] dataArray) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        long dataL;

        if (0 != dataArray.length) {
            // construct array in string with space delimited
            StringBuilder buf = new StringBuilder();
            String dataStr;
            for (int data : dataArray) {
                // The int mask keeps the low 16 bits, so 0x12345 is sent as 9029 (0x2345).
                dataL = data & 0xFFFF;
                buf.append(Long.toString(dataL));
                buf.append(" ");
            }
            dataStr = buf.toString();

            clientApp.runCmd(String.format("master_write_16 %s %s { %s }", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), dataStr));
        }
    }

    public int[] masterReadWords(int addr, int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_32 %s %s %d", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), size));

        // split words and convert each number (in string) to int type
        int counter = 0;
        String[] respStrArray = resp.trim().split(" ");
        int[] respWords = new int[respStrArray.length];
        for (String respStr : respStrArray) {
            // Decoding through Long lets unsigned 32-bit replies such as 0xFFFFFFFF parse before
            // narrowing to -1.
            respWords[counter++] = Long.decode(respStr).intValue();
        }
        return respWords;
    }

    public void masterWriteWords(int addr, int[] dataArray) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        long dataL;

        if (0 != dataArray.length) {
            // construct array in string with space delimited
            StringBuilder buf = new StringBuilder();
            String dataStr;
            for (int data : dataArray) {
                // Negative ints are sent as their unsigned 32-bit decimal, so -1 goes out as
                // 4294967295.
                dataL = data & 0xFFFFFFFFL;
                buf.append(Long.toString(dataL));
                buf.append(" ");
            }
            dataStr = buf.toString();

            clientApp.runCmd(String.format("master_write_32 %s %s { %s }", TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), dataStr));
        }
    }

}
