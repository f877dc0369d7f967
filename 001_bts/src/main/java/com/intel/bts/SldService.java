package com.intel.bts;

import java.io.IOException;

/**
 * SLD Service class which handles access to a local or remote service via TCL interface.
 */
public class SldService extends SysConService {
    /**
     * Constructor function
     * @param capp Client side application
     * @param dtype Device type (FPGA or MAX chip)
     * @param dindex Device index
     * @param tname Service type name
     * @param sname Hardware path
     * @throws java.io.IOException
     */
    public SldService(ClientApp capp, DeviceType dtype, int dindex,
        String tname, String sname) throws IOException {
        // The zero address, zero size and mode are not used when claiming an SLD service.
        super(capp, ServiceType.SLD, dtype, dindex, tname, sname, 0, 0, AccessMode.EXCLUSIVE);
    }
    
    /**
     * Perform read/write operation on the SLD interface
     * @param dataArray The value to write to sldAccessDr. Nothing is sent if the array is empty
     * @param readFlag true if expects data to be returned upon write. sldAccessDr returns nothing if false
     * @return The value returned by sldAccessDr as a byte array. returns an empty array if readFlag is false
     * @throws java.io.IOException
     */
    public byte[] sldAccessDrBytes(byte dataArray[], boolean readFlag) throws IOException {
        // An empty array sends nothing and returns an empty array whatever readFlag says.
        if (0 != dataArray.length) {
            StringBuilder buf = new StringBuilder();
            for (byte data : dataArray) {
                // %x on a Byte prints the unsigned form, so (byte)-1 becomes "0xff".
                buf.append(String.format("0x%02x ",data));
            }
            String dataStr = buf.toString();
            // The bit length is the byte count times 8, e.g. 3 bytes gives 24.
            String cmd = String.format("sld_access_dr %s %s 0 { %s }",
                TclUtilities.tclQuote(claimedServicePath), Integer.toString(dataArray.length * 8), dataStr);
            
            String resp = clientApp.runCmd(cmd);
            // When readFlag is false, the reply is discarded.
            if (readFlag) {
                //If we are returning something, convert it from the reply.
                //Split the output into a single array
                String[] respStrArray = resp.trim().split(" ");
                byte[] respBytes = new byte[respStrArray.length];
                int counter = 0;
                for (String respStr : respStrArray) {
                    // Each reply token is cut to a byte, and the array length follows the token
                    // count.
                    respBytes[counter++] = Integer.decode(respStr).byteValue();
                }
                return respBytes;
            } else {
                return new byte[0];
            }
        }
        else {
            return new byte[0];
        }
    }
    
        /**
     * Perform operation on the SLD interface to write in specific number of bits
     * @param data to be written in as byte
     * @param numOfBits Number of bits to be written
     * @param readFlag true if expects data to be returned upon write. sldAccessDr returns nothing if false
     * @return The value returned by sldAccessDr as a byte array. returns an empty array if readFlag is false
     * @throws java.io.IOException
     */
    public byte[] sldAccessDrBits(byte data, int numOfBits, boolean readFlag) throws IOException {
            
            // Sent in the unsigned hex form that sldAccessDrBytes uses, e.g. (byte)0x80 is "0x80".
            String dataStr = String.format("0x%02x", data);
            
            // numOfBits is passed through unchecked.
            String cmd = String.format("sld_access_dr %s %s 0 { %s }",
                TclUtilities.tclQuote(claimedServicePath), numOfBits, dataStr);
            
            String resp = clientApp.runCmd(cmd);
            if (readFlag) {
                //If we are returning something, convert it from the reply.
                //Split the output into a single array
                String[] respStrArray = resp.trim().split(" ");
                byte[] respBytes = new byte[respStrArray.length];
                int counter = 0;
                for (String respStr : respStrArray) {
                    respBytes[counter++] = Integer.decode(respStr).byteValue();
                }
                return respBytes;
            } else {
                return new byte[0];
            }
    }
    
      /**
     * Perform write operation on the SLD interface
     * @param data to be written in as byte
     * @param numOfBits to be written in
     * @throws java.io.IOException
     */
    public void sldAccessDrBitsWrite(byte data, int numOfBits) throws IOException {
        sldAccessDrBits(data, numOfBits, false);
    }
    
    /**
     * Perform read to the SLD interface
     * @param length length of the byte to expect
     * @return data the value returned by sldAccessDr as a byte array
     * @throws java.io.IOException
     */
    public byte[] sldAccessDrBytesRead(int length) throws IOException {
        // This writes length zero bytes and returns whatever the shift gives back; a length of 0
        // sends nothing and returns an empty array.
        byte[] tempData = new byte[length];
        return sldAccessDrBytes(tempData, true);
    }
    
    /**
     * Write bytes into the SLD interface
     * @param dataArray byte array to write in
     * @throws java.io.IOException
     */
    public void sldAccessDrBytesWrite(byte[] dataArray) throws IOException {
        sldAccessDrBytes(dataArray, false);
    }
    /**
     * Read in 1 byte from the sldAccessDr
     * @return a single byte read in from sldAccessDr
     * @throws java.io.IOException
     */    
    public byte sldAccessDrReadInByte() throws IOException {
        // A single zero byte is written only to read one byte back.
        byte[] tempData = {(byte)0x00};
        tempData = sldAccessDrBytes(tempData, true);
        return tempData[0];
    }
    
    /**
     * Write a single byte into the SLD interface
     * @param data byte to be written in
     * @throws java.io.IOException
     */
    public void sldAccessDrWriteInByte(byte data) throws IOException {
        byte[] dataArray = {data};
        sldAccessDrBytes(dataArray, false);
    }
    
    /**
     * Write a single byte into the SLD interface and return its returned value
     * @param data to be written in
     * @return returnValue returned value of the same operation
     * @throws java.io.IOException
     */  
    public byte sldAccessDrInByte(byte data) throws IOException {
        byte[] dataArray = {data};
        dataArray = sldAccessDrBytes(dataArray, true);
        return dataArray[0];
    }    
    
    /**
     * Perform write operation on the SLD instruction register
     * @param data to be written in as int
     * @return The value returned by sldAccessIr
     * @throws java.io.IOException
     */
    public int sldAccessIr(int data) throws IOException {
            
            
            // data is formatted as signed decimal.
            String cmd = String.format("sld_access_ir %s %d 0",
                TclUtilities.tclQuote(claimedServicePath), data);
            
            String resp = clientApp.runCmd(cmd);
            // The whole reply is returned (its low 32 bits), e.g. "0x1FF" gives 511 and "0x80" 128.
            return Long.decode(resp).intValue();
    }
    
        /**
     * Lock in the SLD service
     * @param timeout the timeout
     * @throws java.io.IOException
     */
    public void sldLock(int timeout) throws IOException {
            
            // The timeout is forwarded as given, with no range check.
            String cmd = String.format("sld_lock %s %d",
                TclUtilities.tclQuote(claimedServicePath), timeout);
            clientApp.runCmd(cmd);
            
    }
    
        /**
     * Unlock from the SLD service
     * @throws java.io.IOException
     */
    public void sldUnlock() throws IOException {
            
            String cmd = String.format("sld_unlock %s",
                TclUtilities.tclQuote(claimedServicePath));
            clientApp.runCmd(cmd);
    }
    
    /**
     * Write String into the SLD interface
     * @param data a string of bits to be written in
     * @throws java.io.IOException
     */
    public void sldAccessDrWriteString(String data) throws IOException {
        // A null or empty string sends nothing.
        if (null != data && !data.isEmpty()) {
            // The bit count is length*8/5 in integer arithmetic, e.g. 10 characters give 16 bits
            // and 7 characters give 11.
            String cmd = String.format("sld_access_dr %s %d 0 { %s }",
                TclUtilities.tclQuote(claimedServicePath), data.length() * 8/5, data);   
            clientApp.runCmd(cmd);
        }
    } 
    
    
}
