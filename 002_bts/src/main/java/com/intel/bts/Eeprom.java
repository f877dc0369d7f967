/*
 * Stores board identity data in an I2C EEPROM at chip address 0x51 and shows raw memory in a
 * JavaFX table. Init opens an exclusive MasterService and builds the I2CCont bus controller, and
 * Close releases the service. The field writers and readers go through sequential_write_24LC32A
 * and sequential_read_24LC32A, which use i2cCont, so Init must run first. clear and readToTable
 * call Init and Close themselves. Each field sits at a fixed offset derived from the size
 * constants and laid out end to end, running from the map version at 0 to the last HPS EMAC slot,
 * which ends at 395.
 */
package com.intel.bts;

import com.intel.i2c.I2CCont;

import java.nio.charset.Charset;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextField;

public class Eeprom{

    //table row of EEPROM memory contents
    public class EepromMemory {
        /**
         * Holds one table row: the address in XXXX.XXXX form and four columns, each a 32-bit word
         * as 8 hex digits, all built in readToTable and stored as SimpleStringProperty values that
         * the getters and setters read and replace.
         */
        private final SimpleStringProperty address;
        private final SimpleStringProperty value0;
        private final SimpleStringProperty value1;
        private final SimpleStringProperty value2;
        private final SimpleStringProperty value3;

        public EepromMemory(String addr, String val0, String val1, String val2, String val3) {
            this.address = new SimpleStringProperty(addr);
            this.value0 = new SimpleStringProperty(val0);
            this.value1 = new SimpleStringProperty(val1);
            this.value2 = new SimpleStringProperty(val2);
            this.value3 = new SimpleStringProperty(val3);
        }

        public String getAddress() {
            return address.get();
        }

        public void setAddress(String addr) {
            this.address.set(addr);
        }

        public String getValue0() {
            return value0.get();
        }
            
        public void setValue0(String val) {
            this.value0.set(val);
        }

        public String getValue1() {
            return value1.get();
        }   

        public void setValue1(String val) {
            this.value1.set(val);
        }
        
        public String getValue2() {
            return value2.get();
        } 

        public void setValue2(String val) {
            this.value2.set(val);
        }

        public String getValue3() {
            return value3.get();
        }

        public void setValue3(String val) {
            this.value3.set(val);
        }  

    }

    /**
     * Supplies clientApp, maxIndex, the I2C-enabled warning and the table that readToTable fills.
     */
    private BtsView btsView;
    /**
     * Stays null until Init, so any EEPROM access before Init throws NullPointerException.
     */
    private I2CCont i2cCont;
            
    /**
     * Null before Init and after Close; Close tests it, so calling Close twice or before Init does
     * nothing.
     */
    public MasterService i2cMasterService;
    private final ClientApp clientApp;

    public Eeprom(BtsView bv) {
        this.btsView = bv;
        this.clientApp = bv.clientApp;
    }
    
    public void Init() throws Exception {
        // A failure is logged, the service released and the exception passed on, so the caller
        // stops before using the bus.
        try {
            btsView.warnCheckI2cEnabled();
            // The service is opened with EXCLUSIVE access at base address AVALON_I2C_ADDR and
            // stays held until Close.
            i2cMasterService = new MasterService (clientApp, SysConService.DeviceType.MAX, btsView.maxIndex, 
                "phy_0", AVALON_I2C_ADDR, 64,
                SysConService.AccessMode.EXCLUSIVE);
            i2cCont = new I2CCont(1, i2cMasterService, AVALON_I2C_ADDR);
            i2cCont.init(OPENCORE_I2C_CLOCK, 0);
        }
        catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            Close();
            throw ex;
        }
    }
    
    /**
     * Only the service is released and nulled; i2cCont keeps its reference to the closed service
     * until the next Init replaces it.
     */
    public void Close(){
        if(null!=i2cMasterService)
           {
               i2cMasterService.closeService();
               i2cMasterService = null;
           }
    }
    
    //Read / Write
    //MAP Version 64bit
    public  void writeMapVer(int ver) throws Exception {
        // Writes 5 of the 8 reserved bytes: the int in little-endian order, then ASCII '0'; bytes
        // 5 to 7 keep their old contents. For ver 0x01020304, offsets 0 to 4 become 04 03 02 01
        // 30.
        int len = 5;

        byte[] verBytes = new byte[mapVerSize];
        verBytes[0] = (byte)ver;
        verBytes[1] = (byte)(ver >> 8);
        verBytes[2] = (byte)(ver >> 16);
        verBytes[3] = (byte)(ver >> 24);
        verBytes[4] = '0';

        sequential_write_24LC32A(mapVerOffset, len, verBytes);
    }
    
    //Board Name 120 byte to write
    public void writeBoardName(String name) throws Exception {
        int len;
        // The text is trimmed, UTF-8 encoded and given a NUL terminator, and only the used bytes
        // are written, so the rest of the 120-byte field keeps old data; "ABC" writes 41 42 43 00
        // at offsets 8 to 11.
        byte[] boardNameTmp = name.trim().getBytes(Charset.forName("UTF-8"));
        byte[] boardName = new byte[boardNameTmp.length + 1];
        System.arraycopy(boardNameTmp, 0, boardName, 0, boardNameTmp.length);
        boardName[boardNameTmp.length] = '\0';

        // Input of 119 bytes or more is cut to the 120-byte field with byte 119 forced to NUL; a
        // 150-byte name writes its first 119 bytes and the terminator.
        if (boardName.length >= boardNameSize)
        {
            len = boardNameSize;
            boardName[119] = '\0';
        }
        else
            len = boardName.length;

        sequential_write_24LC32A(boardNameOffset, len, boardName);
    }

    public String readBoardName() throws Exception {
        // Reads the whole field and scans up to the first NUL. The result is null if the first
        // byte is NUL or any earlier byte is above 0x7F, so a field cleared to 0xFF or written
        // with non-ASCII UTF-8 reads back as null. With no NUL, all 120 characters are returned.
        // The other text readers use the same scan.
        int[] nameInts = sequential_read_24LC32A(boardNameOffset, boardNameSize);

        int len = nameInts.length;
        char[] nameChars = new char[boardNameSize];
        int i;
        for (i = 0; i < len; i++) {
            nameChars[i] = (char)(nameInts[i]);
            if(nameChars[i] > 0x7f) {
                AppMain.myLogger.severe(String.format("illegal character detected: 0x%02x", (int)nameChars[i]));
                return null;
            }
            if (nameChars[i] == 0) {
                if(i==0) return null;
                break;
            }
        }
        return String.valueOf(nameChars, 0, i);
    }

    //Board Part Number 32 byte to write
    public void writeBoardPN(String pn) throws Exception {
        int len;
        // Same encoding as writeBoardName for the 32-byte field at offset 136; input of 31 bytes
        // or more is cut to 31 bytes plus NUL.
        byte[] boardPnTmp = pn.trim().getBytes(Charset.forName("UTF-8"));
        byte[] boardPn = new byte[boardPnTmp.length + 1];
        System.arraycopy(boardPnTmp, 0, boardPn, 0, boardPnTmp.length);
        boardPn[boardPnTmp.length] = '\0';

        if (boardPn.length >= boardPNSize)
        {
            len = boardPNSize;
            boardPn[31] = '\0';
        }
        else
            len = boardPn.length;

        sequential_write_24LC32A(boardPNOffset, len, boardPn);
    }
    public String readBoardPN() throws Exception {
        // Reads the 32 bytes at offset 136 and decodes them as readBoardName does.
        int[] pnInts = sequential_read_24LC32A(boardPNOffset, boardPNSize);

        int len = pnInts.length;
        char[] pnChars = new char[boardPNSize];
        int i;
        for (i = 0; i < len; i++) {
            pnChars[i] = (char)(pnInts[i]);
            if(pnChars[i] > 0x7f) {
                AppMain.myLogger.severe(String.format("illegal character detected: 0x%02x", (int)pnChars[i]));
                return null;
            }
            if (pnChars[i] == 0) {
                if(i==0) return null;
                break;
            }
        }
        return String.valueOf(pnChars, 0, i);
    }

    //Board Serial Number 32 byte to write
    public void writeBoardSN(String sn) throws Exception {
        int len;
        // Same encoding for the 32-byte field at offset 168; 31 bytes or more are cut to 31 plus
        // NUL.
        byte[] boardSnTmp = sn.trim().getBytes(Charset.forName("UTF-8"));
        byte[] boardSn = new byte[boardSnTmp.length + 1];
        System.arraycopy(boardSnTmp, 0, boardSn, 0, boardSnTmp.length);
        boardSn[boardSnTmp.length] = '\0';

        if (boardSn.length >= boardSNSize)
        {
            len = boardSNSize;
            boardSn[31] = '\0';
        }
        else
            len = boardSn.length;

        sequential_write_24LC32A(boardSNOffset, len, boardSn);
    }
    public String readBoardSN() throws Exception {
        // Reads the 32 bytes at offset 168 with the readBoardName scan.
        int[] snInts = sequential_read_24LC32A(boardSNOffset, boardSNSize);

        int len = snInts.length;
        char[] snChars = new char[boardSNSize];
        int i;
        for (i = 0; i < len; i++) {
            snChars[i] = (char)(snInts[i]);
            if(snChars[i] > 0x7f) {
                AppMain.myLogger.severe(String.format("illegal character detected: 0x%02x", (int)snChars[i]));
                return null;
            }
            if (snChars[i] == 0) {
                if(i==0) return null;
                break;
            }
        }
        return String.valueOf(snChars, 0, i);
    }

    //Board Rev 8 byte to write
    public void writeBoardRev(String verStr) throws Exception {
        int len;
        // The 8-byte field at offset 128 holds at most 7 text bytes plus NUL; "REV_A1" writes 7
        // bytes.
        byte[] verTmp = verStr.trim().getBytes(Charset.forName("UTF-8"));
        byte[] ver = new byte[verTmp.length + 1];
        System.arraycopy(verTmp, 0, ver, 0, verTmp.length);
        ver[verTmp.length] = '\0';

        if (ver.length >= boardRevSize)
        {
            len = boardRevSize;
            ver[7] = '\0';
        }
        else
            len = ver.length;

        sequential_write_24LC32A(boardRevOffset, len, ver);
    }

    public String readBoardRev() throws Exception {
        // Reads the 8 bytes at offset 128 with the same scan.
        int[] revInts = sequential_read_24LC32A(boardRevOffset, boardRevSize);

        int len = revInts.length;
        char[] revChars = new char[boardRevSize];
        int i;
        for (i = 0; i < len; i++) {
            revChars[i] = (char)(revInts[i]);
            if(revChars[i] > 0x7f) {
                AppMain.myLogger.severe(String.format("illegal character detected: 0x%02x", (int)revChars[i]));
                return null;
            }
            if (revChars[i] == 0) {
                if(i==0) return null;
                break;
            }
        }
        return String.valueOf(revChars, 0, i);
    }

    //FPGA MAC Address 32 byte

    //writeFPGAMAC -> mac[0-1]
    public  void writeFPGAMAC(String macStr, int index) throws Exception {
        int len;
        // The MAC is stored as text, not as raw bytes; "00:11:22:33:44:55" writes 17 characters
        // plus NUL into the 32-byte slot.
        byte[] macTmp = macStr.trim().getBytes(Charset.forName("UTF-8"));
        byte[] mac = new byte[macTmp.length + 1];
        System.arraycopy(macTmp, 0, mac, 0, macTmp.length);
        mac[macTmp.length] = '\0';

        if (mac.length >= fpgaMacSize)
        {
            len = fpgaMacSize;
            mac[31] = '\0';
        }
        else
            len = mac.length;

        int offset = fpgaMac0Offset;
        // Index 0 maps to offset 264 and index 1 to 296; any other index throws before the bus is
        // touched.
        switch(index) {
            case 0: offset = fpgaMac0Offset; break;
            case 1: offset = fpgaMac1Offset; break;
            default:  throw new Exception("No such FPGA mac address index:"+index);
        }
        sequential_write_24LC32A(offset, len, mac);
    }

    public String readFPGAMAC(int index) throws Exception {
        int offset = fpgaMac0Offset;
        // The index is checked with the same mapping before any read is issued.
        switch(index) {
            case 0: offset = fpgaMac0Offset; break;
            case 1: offset = fpgaMac1Offset; break;
            default:  throw new Exception("No such FPGA mac address index:"+index);
        }
        int[] macInts = sequential_read_24LC32A(offset, fpgaMacSize);

        int len = macInts.length;
        char[] macChars = new char[fpgaMacSize];
        int i;
        for (i = 0; i < len; i++) {
            macChars[i] = (char)(macInts[i]);
            if(macChars[i] > 0x7f) {
                AppMain.myLogger.severe(String.format("illegal character detected: 0x%02x", (int)macChars[i]));
                return null;
            }
            if (macChars[i] == 0) {
                if(i==0) return null;
                break;
            }
        }
        return String.valueOf(macChars, 0, i);
    }

    //HPS MAC Address 8 byte
    public  void writeHPSMAC(byte[] macBytes, int index) throws Exception {
        // Indexes 0 to 3 map to offsets 364, 372, 380 and 388; any other index throws before the
        // length check.
        int offset = hpsEmac0Offset;
        switch(index) {
            case 0: offset = hpsEmac0Offset; break;
            case 1: offset = hpsEmac1Offset; break;
            case 2: offset = hpsEmac2Offset; break;
            case 3: offset = hpsEmac3Offset; break;
            default:  throw new Exception("No such FPGA mac address index:"+index);
        }
        byte[] fullMacBytes = new byte[hpsEmacSize];
        int len = macBytes.length;
        // Exactly 6 bytes are accepted. They are stored reversed and followed by two 0xFF bytes to
        // fill the 8-byte slot, so 00 11 22 33 44 55 is stored as 55 44 33 22 11 00 FF FF.
        if(len!=6) throw new Exception("MAC Bytes Length should be 6:"+len);
        for(int i=0;i<len;i++) {
            fullMacBytes[len-i-1] = macBytes[i]; //reversed byte order
        }
        fullMacBytes[len] = (byte)0xFF;
        fullMacBytes[len+1] = (byte)0xFF;
    
        sequential_write_24LC32A(offset, hpsEmacSize, fullMacBytes);
    }

    public byte[] readHPSMAC(int index) throws Exception {
        int offset = hpsEmac0Offset;
        switch(index) {
            case 0: offset = hpsEmac0Offset; break;
            case 1: offset = hpsEmac1Offset; break;
            case 2: offset = hpsEmac2Offset; break;
            case 3: offset = hpsEmac3Offset; break;
            default:  throw new Exception("No such FPGA mac address index:"+index);
        }
        // Reads only the 6 MAC bytes, skipping the padding, and returns them in stored order,
        // which is the reverse of the array given to writeHPSMAC.
        int[] macInts = sequential_read_24LC32A(offset, hpsEmacSize-2);
    
        int len = macInts.length;
        byte[] macBytes = new byte[(hpsEmacSize-2)];
        for (int i = 0; i < len; i++) {
            macBytes[i] = (byte)(macInts[i]);
        }
        return macBytes;
    }

    //Clear the data area 0x000 ~ 0x18B
    public void clear() throws Exception {
        Init();
        // The span is 388 + 8 = 396 bytes, so offsets 0 to 395 are set to 0xFF with one I2C write
        // per byte; afterwards the text readers return null for these fields.
        int size = hpsEmac3Offset + hpsEmacSize;
        byte[] nullBytes = new byte[size];
        for(int i=0;i<size;i++)
            nullBytes[i] = (byte)0xFF;

        sequential_write_24LC32A(mapVerOffset, size, nullBytes);
        Close();
    }

    //sequential read
    public void readToTable(TextField textField) throws Exception {
        // Init runs before parsing, so each early return below calls Close to release the service.
        Init();
        String str = null;
        try {
            str = checkString(textField);
        }catch(Exception ex) {
            MsgBox.errDialog("Format Error", ex.toString());
            Close();
            return;
        }

        // checkString returns the address as a decimal string, so decode parses it as decimal.
        long offset = Long.decode(str).longValue();
        // The cap keeps the 256-byte read inside the 0x1000-byte device: 0xF00 + 256 = 0x1000.
        if(offset < 0x0 || offset > 0xF00) {
            MsgBox.errDialog("Range Error", "EEPROM address range is\n0x00000000 - 0x00000F00");
            Close();
            return;
        }
        int[] readData = sequential_read_24LC32A((int)offset, 256);
        int k = 0;
        ObservableList<EepromMemory> data = FXCollections.observableArrayList();
        // Only 8 rows of 16 bytes are shown, which is the first 128 of the 256 bytes read.
        for(int row=0; row < 8; row++){
            long address = offset+row*16;
            String addressHex = String.format("%08X", address);
            // Address 0x120 becomes "00000120" and is shown as "0000.0120".
            String addrStr = addressHex.substring(0,4)+"."+addressHex.substring(4,8);
            String valStrs[] = new String[4];
            for(int col=0;col<4;col++) {
                // Four bytes are packed big-endian into one word, so 12 34 56 78 shows as
                // "12345678"; the mask widens the value to a non-negative long so %08X prints at
                // most 8 digits.
                int c = readData[k++]<<24;
                c+= readData[k++]<<16;
                c+= readData[k++]<<8;
                c+= readData[k++];
                valStrs[col] = String.format("%08X", c&0x00000000FFFFFFFFL);
            }
            data.add(new EepromMemory(addrStr, valStrs[0], valStrs[1], valStrs[2], valStrs[3]));
        }
        btsView.bvController.tableViewEepromContent.setItems(data);
        Close();
    }
    
    private int baseAddr = 0;
    private final static int OPENCORE_I2C_ADDR = 0x00;
    private final static int OPENCORE_I2C_SPEED = 100000;
    private final static int OPENCORE_I2C_CLOCK = 50000000;
    /**
     * Base address passed to both MasterService and I2CCont in Init.
     */
    private final static int AVALON_I2C_ADDR = 0x200;
    /**
     * The I2C address of the EEPROM, used by both sequential helpers.
     */
    private final static int chipAddress = 0x51;
    
    /**
     * Turns the field text into an aligned address. At most one dot is allowed and removed, the
     * hex digits are left-padded to 8, the value is rounded down to a multiple of 4 and written
     * back as xxxx.xxxx, and the decimal value is returned. For "1.23", the steps give 00000123,
     * then 0x123, then 0x120; the field shows "0000.0120" and the method returns "288". Empty text
     * gives 0, and non-hex text throws from Long.decode.
     */
    private String checkString(TextField textField) throws Exception {
        String str = textField.getText();
        int dotIndex = str.indexOf(".");
        int length = str.length();
        if(dotIndex!=-1) {
            String tmp = str.substring(dotIndex+1, length);
            if(tmp.indexOf(".")!=-1) {
                // Resets the field to a valid default before rejecting the input.
                textField.setText("0000.0000");
                throw new Exception("Contains more than 1 dots");
            } else {
                str = str.substring(0, dotIndex) + str.substring(dotIndex+1, length);
            }
        }

        length = str.length();
        if (length > 8) {
            textField.setText("0000.0000");
            throw new Exception("address range is wrong");
        }
        if (length < 8) {
            for (int i = 0; i < 8-length; i++)
                str = "0" + str;
        }
        str = str.toUpperCase();
        String s = str.substring(0, 4);
        s+=".";
        s += str.substring(4, 8);
        textField.setText(s);
        str = "0x" + str;
        long data = Long.decode(str).longValue();
        // Clearing the low 2 bits aligns the address to the 4-byte words that readToTable shows.
        data = data & ~0x003;
        str = String.valueOf (data);
        String formatString = String.format ("%04x.%04x", data >> 16, data & 0xFFFF);
        // Replaces the upper-case text set above with lower-case hex of the aligned value.
        textField.setText(formatString);
        return str;
    }

    private final int mapVerSize = 8;
    private final int boardNameSize = 120;
    private final int boardRevSize = 8;
    private final int boardPNSize = 32;
    private final int boardSNSize = 32;
    private final int factoryTestDataSize = 32;
    private final int factoryTestVerSize = 32;
    private final int fpgaMacSize = 32;
    private final int miscellaneousSize = 32;
    private final int hpsEepromVerSize = 4;
    private final int hpsEmacSize = 8;

    /**
     * boardRevOffset and factoryTestDataOffset are rounded up to a multiple of 8. The resulting
     * offsets are name 8, rev 128, PN 136, SN 168, factory data 200, factory version 232, FPGA MAC
     * 264 and 296, and miscellaneous 328.
     */
    private final int mapVerOffset = 0;
    private final int boardNameOffset = mapVerOffset + mapVerSize; // 8
    private final int boardRevOffset = (boardNameOffset + boardNameSize+7)&0xFFF8;//128 -> 128
    private final int boardPNOffset = (boardRevOffset + boardRevSize);
    private final int boardSNOffset = (boardPNOffset + boardPNSize);
    private final int factoryTestDataOffset = (((boardSNOffset + boardSNSize) + 7) & 0xFFFFFFF8);
    private final int factoryTestVerOffset = (factoryTestDataOffset + factoryTestDataSize);
    private final int fpgaMac0Offset = (factoryTestVerOffset + factoryTestVerSize);
    private final int fpgaMac1Offset = (fpgaMac0Offset + fpgaMacSize);
    private final int miscellaneousOffset = (fpgaMac1Offset + fpgaMacSize);
    private final int hpsEepromVerOffset = (miscellaneousOffset+miscellaneousSize); //360
    private final int hpsEmac0Offset = (hpsEepromVerOffset + hpsEepromVerSize); // 364    
    private final int hpsEmac1Offset = (hpsEmac0Offset + hpsEmacSize);//372
    private final int hpsEmac2Offset = (hpsEmac0Offset + hpsEmacSize*2);//380
    private final int hpsEmac3Offset = (hpsEmac0Offset + hpsEmacSize*3);//388

    private final int eepromSize = 0x1000;

    /**
     * Sends one I2C transaction per byte, with the 16-bit memory address in the upper bits and the
     * data byte in the low 8, so 'A' (0x41) at offset 8 goes out as 0x000841. w_data must hold at
     * least length bytes.
     */
    private void sequential_write_24LC32A (int offset, int length, byte[] w_data)
    {
        
        int data = 0;
        for (int i = 0; i < length; i++)
        {
            data = ((offset + i) << 8) | (w_data[i]&0xFF);
            i2cCont.i2cWrite24(chipAddress, data);
        }
       
    }

    private int[] sequential_read_24LC32A (int offset, int length)
    {
        // Sends the 16-bit start offset, then reads length consecutive bytes from that point in
        // one sequence.
        i2cCont.i2cWrite16(chipAddress, offset);
        return i2cCont.i2cSequenceRead(chipAddress, length);
    }

}
