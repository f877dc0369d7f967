package com.intel.bts;

import java.io.IOException;

/**
 * Slave service which accesses memory-mapped registers through the
 * System Console master read/write commands.
 */
public class SlaveService extends SysConService {
    /**
     * Constructor function
     * @param capp Client side application
     * @param dtype Device type (FPGA or MAX chip)
     * @param dindex Device index
     * @param typename Service type name
     * @param hpath Hardware path
     * @throws java.io.IOException
     */
    public SlaveService(ClientApp capp, DeviceType dtype, int dindex,
        String typename, String hpath) throws IOException {
        // Address, size and access mode are passed as 0, 0 and EXCLUSIVE, but the claim for a
        // SLAVE service never uses them; only MASTER claims read them.
        super(capp, ServiceType.SLAVE, dtype, dindex, typename, hpath, 0, 0, AccessMode.EXCLUSIVE);
    }
    
    /**
     * 32-bit master read master function
     * 
     * @param addr Target address
     * @return Return the value
     * @throws java.io.IOException
     */
    public int slaveRead32(int addr) throws IOException {
        // Masking keeps the unsigned 32-bit value, so an address such as 0xFFFFFFF0 (int -16) is
        // sent as 4294967280 rather than "-16".
        long addL = addr & 0xFFFFFFFFL;         // ensure condensed to positive Long
        // The count of 1 asks for a single value; the reply must be one number that Long.decode
        // accepts, such as "0x1234", with no spaces around it.
        String cmd = String.format("master_read_32 %s %s 1",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL));
        //Get the resp from runCmd as a hex string
        String resp = clientApp.runCmd(cmd);
        //Convert to an Integer
        return Long.decode(resp).intValue();
    }
    
    /**
     * 32-bit master write function
     * @param addr Target address
     * @param data Data to be written into the register
     * @throws java.io.IOException
     */
    public void slaveWrite32(int addr, int data) throws IOException {
        // The address is masked to unsigned, the same as in the reads.
        long addL = addr & 0xFFFFFFFFL;
        // Negative data is sent as its unsigned form, e.g. -1 becomes 4294967295.
        long dataL = data & 0xFFFFFFFFL;
        
        String cmd = String.format("master_write_32 %s %s %s",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), Long.toString(dataL));
        clientApp.runCmd(cmd);
    }
    
        /**
     * 16-bit master read master function
     * 
     * @param addr Target address
     * @return Return the value
     * @throws java.io.IOException
     */
    public int slaveRead16(int addr) throws IOException {
        // The address is masked to unsigned, the same as in slaveRead32.
        long addL = addr & 0xFFFFFFFFL;         // ensure condensed to positive Long
        // Long.decode parses the reply and intValue returns it; a 16-bit value always fits in an
        // int without changing sign.
        String cmd = String.format("master_read_16 %s %s 1",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL));
        //Get the resp from runCmd as a hex string
        String resp = clientApp.runCmd(cmd);
        //Convert to an Integer
        return Long.decode(resp).intValue();
    }
    
    /**
     * 16-bit master write function
     * @param addr Target address
     * @param data Data to be written into the register
     * @throws java.io.IOException
     */
    public void slaveWrite16(int addr, int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Only the low 16 bits are kept, e.g. 0x12345 is written as 0x2345 (9029).
        long dataL = data & 0xFFFFL;
        
        String cmd = String.format("master_write_16 %s %s %s",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), Long.toString(dataL));
        clientApp.runCmd(cmd);
    }
    
        /**
     * 8-bit master read master function
     * 
     * @param addr Target address
     * @return Return the value
     * @throws java.io.IOException
     */
    public int slaveRead8(int addr) throws IOException {
        // The address is masked to unsigned, the same as in slaveRead32.
        long addL = addr & 0xFFFFFFFFL;         // ensure condensed to positive Long
        String cmd = String.format("master_read_8 %s %s 1",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL));
        //Get the resp from runCmd as a hex string
        String resp = clientApp.runCmd(cmd);
        //Convert to an Integer
        return Long.decode(resp).intValue();
    }
    
    /**
     * 8-bit master write function
     * @param addr Target address
     * @param data Data to be written into the register
     * @throws java.io.IOException
     */
    public void slaveWrite8(int addr, int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Only the low 8 bits are kept, e.g. 0x1FF is written as 255.
        long dataL = data & 0xFFL;
        
        String cmd = String.format("master_write_8 %s %s %s",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), Long.toString(dataL));
        clientApp.runCmd(cmd);
    }
    
    /**
     * Multi-byte read master function
     * @param addr Start address for the memory
     * @param size Number of bytes to be read
     * @return Return the contents read from the memory
     * @throws java.io.IOException
     */
    public byte[] slaveReadBytes(int addr, int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // size is passed through unchecked as the element count.
        String cmd = String.format("master_read_8 %s %s %d",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), size);
        //Get the resp from runCmd as a string
        String resp = clientApp.runCmd(cmd);
        // An empty reply gives an empty array.
        if (!resp.equals("")) {
            //Split the output into a single array
            String[] respStrArray = resp.trim().split(" ");
            // The result length follows the number of tokens in the reply, not size, and tokens
            // must be separated by single spaces.
            byte[] respBytes = new byte[respStrArray.length];
            int counter = 0;
            for (String respStr : respStrArray) {
                // byteValue wraps values above 127, so "0xff" becomes -1.
                respBytes[counter++] = Integer.decode(respStr).byteValue();
            }
            return respBytes;
        }
        return new byte[0];
    }
    
    /**
     * Multi-byte write function
     * @param addr Start address for the memory
     * @param dataArray Contents to be written into the memory
     * @throws java.io.IOException
     */
    public void slaveWriteBytes(int addr, byte dataArray[]) throws IOException {
        long addL = addr & 0xFFFFFFFFL;

        // An empty array sends no command at all.
        if (0 != dataArray.length) {
            StringBuilder buf = new StringBuilder();
            for (byte data : dataArray) {
                // Masking turns a signed byte into 0..255, so (byte)-1 is sent as 255.
                int dataL = data & 0xFF;
                buf.append(Integer.toString(dataL));
                buf.append(" ");
            }
            String dataStr = buf.toString();

            // The braces make the values one Tcl list; the trailing space inside them is harmless.
            String cmd = String.format("master_write_8 %s %s { %s }",
                TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), dataStr);
            clientApp.runCmd(cmd);
        }
    }
    
    /**
     * 16-bit multi-half word (2 bytes) read function, i.e., read 16 bit * <code>size</code> bytes
     * @param addr Start address for the array
     * @param size Number of half words to be read
     * @return Return the contents read from the array
     * @throws java.io.IOException
     */
    public int[] slaveReadHalfWords(int addr, int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Unlike slaveReadBytes, an empty reply is not treated separately; it splits into one
        // empty token, and Long.decode throws NumberFormatException on it.
        String cmd = String.format("master_read_16 %s %s %d",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), size);
        //Get the resp from runCmd as a string
        String resp = clientApp.runCmd(cmd);
        
        //Split the output into a single array
        String[] respStrArray = resp.trim().split(" ");
        int[] respWords = new int[respStrArray.length];
        int counter = 0;
        for (String respStr : respStrArray) {
            // Each half word is 0..65535, so it stays positive in the int array.
            respWords[counter++] = Long.decode(respStr).intValue();
        }
        return respWords;
    }
    
    /**
     * 16-bit multi-half word (2 bytes) write function, i.e., write 16 bit * <code>size</code> bytes
     * @param addr Start address for the array
     * @param dataArray Contents to be written into the array
     * @throws java.io.IOException
     */
    public void slaveWriteHalfWords(int addr, int dataArray[]) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        
        // An empty array sends no command.
        if (0 != dataArray.length) {
            StringBuilder buf = new StringBuilder();
            for (int data : dataArray) {
                // Only the low 16 bits of each element are written.
                long dataL = data & 0xFFFFL;
                buf.append(Long.toString(dataL));
                buf.append(" ");
            }
            String dataStr = buf.toString();
            
            String cmd = String.format("master_write_16 %s %s { %s }",
                TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), dataStr);
            clientApp.runCmd(cmd);
        }
    }
    
    /**
     * 32-bit multi-word (4 bytes) read function, i.e., read 32 bit * <code>size</code> bytes
     * @param addr Start address for the array
     * @param size Number of words to be read
     * @return Return the contents read from the array
     * @throws java.io.IOException
     */
    public int[] slaveReadWords(int addr, int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String cmd = String.format("master_read_32 %s %s %d",
            TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), size);
        //Get the resp from runCmd as a string
        String resp = clientApp.runCmd(cmd);
        
        //Split the output into a single array
        String[] respStrArray = resp.trim().split(" ");
        int[] respWords = new int[respStrArray.length];
        int counter = 0;
        for (String respStr : respStrArray) {
            // A value such as "0xFFFFFFFF" needs Long.decode; intValue then wraps it to -1.
            respWords[counter++] = Long.decode(respStr).intValue();
        }
        return respWords;
    }
    
    /**
     * 32-bit multi-word (4 bytes) write function, i.e., write 32 bit * <code>size</code> bytes
     * @param addr Start address for the array
     * @param dataArray Contents to be written into the array
     * @throws java.io.IOException
     */
    public void slaveWriteWords(int addr, int dataArray[]) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        
        if (0 != dataArray.length) {
            StringBuilder buf = new StringBuilder();
            for (int data : dataArray) {
                // Negative ints are sent as unsigned decimal, e.g. -2 becomes 4294967294.
                long dataL = data & 0xFFFFFFFFL;
                buf.append(Long.toString(dataL));
                buf.append(" ");
            }
            String dataStr = buf.toString();
            
            String cmd = String.format("master_write_32 %s %s { %s }",
                TclUtilities.tclQuote(claimedServicePath), Long.toString(addL), dataStr);
            clientApp.runCmd(cmd);
        }
    }
}
