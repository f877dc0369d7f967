/*
 * Drives a parallel flash that follows the CFI command set through two slave services: one gives
 * 16-bit and word access to the flash window, and register 0 of the other selects which of two
 * devices that window reaches. Low-level helpers write command bytes and poll the status register.
 * FlashProgram combines them to erase whole blocks and then program them in region-sized chunks.
 * The public act* methods parse an address from a text field, select the device from bit 27 and
 * read, write, erase, query or reset at that address. The geometry fields start with defaults that
 * FlashInit replaces with values read from the CFI table, and readSysInfo and writeSysInfo move
 * two fixed records between flash and byte buffers.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.Arrays;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextField;

public class Flash extends BtsModule {

    /**
     * Access to the flash address window; every read, write and command in this class goes through
     * it.
     */
    private SlaveService flashSlaveService;
    /**
     * Register 0 of this service picks the device: 0 for the first, 1 for the second, taken from
     * address bit 27 by the act* methods.
     */
    private SlaveService flashSelSlaveService;
    /**
     * Byte offsets of the board-info and Ethernet-info records. readSysInfo and writeSysInfo do
     * not select a device, so they use whichever one register 0 last chose.
     */
    private static final int bdInfoFlashAddr = 0x100000;
    private static final int ethInfoFlashAddr = 0x080000;

    public Flash(BtsView bv) {
        super(bv);
        tabName = BtsView.TabName.FMCA;
        fpgaImageType = ProgrammerApp.ImageType.FMCA;
    }

    @Override
    public boolean init() {
        // Nothing is probed here, so the geometry fields keep their defaults until FlashInit runs.
        return true;
    }

    @Override
    public void close() {
        // Each service is closed and then nulled, so calling close a second time does nothing.
        if (null != flashSlaveService) {
            flashSlaveService.closeService();
            flashSlaveService = null;
        }
        if (null != flashSelSlaveService) {
            flashSelSlaveService.closeService();
            flashSelSlaveService = null;
        }
    }

    /**
     * Packs bytes little-endian into ints: bytes 01 02 03 04 become 0x04030201. A length that is
     * not a multiple of 4 drops the trailing 1 to 3 bytes.
     */
    public int[] convert(byte[] buf) {
        int[] intArr = new int[buf.length / 4];
        int offset = 0;
        for (int i = 0; i < intArr.length; i++) {
            intArr[i] = ((buf[0 + offset] & 0xff) | ((buf[1 + offset] & 0xff) << 8) | ((buf[2 + offset] & 0xff) << 16) | ((buf[3 + offset] & 0xff) << 24));
            offset += 4;
        }
        return intArr;
    }

    public void readSysInfo() {
        try {
            // Writing 0xff first returns the device to Read Array mode, so the following reads
            // return stored data rather than status or query data.
            FLASH_WRITE(bdInfoFlashAddr, FLASH_CMD(0xff));
            bdinfo_buf = flashSlaveService.slaveReadBytes(bdInfoFlashAddr, 256);
            FLASH_WRITE(ethInfoFlashAddr, FLASH_CMD(0xff));
            ethinfo_buf = flashSlaveService.slaveReadBytes(ethInfoFlashAddr, 32);
            // Set only when both reads succeed; an IOException leaves the flag and any buffer not
            // yet replaced unchanged.
            bdinfoUpdate = true;
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * The 256-byte record becomes 64 words and the 32-byte one 8 words. FlashProgram erases every
     * block either record touches, so with the default 256 KiB blocks all of block 4 (0x100000)
     * and block 2 (0x080000) is wiped before the records are written.
     */
    public void writeSysInfo() {
        FlashProgram(bdInfoFlashAddr, convert(this.bdinfo_buf));
        FlashProgram(ethInfoFlashAddr, convert(this.ethinfo_buf));
    }

    public byte[] getBdInfo() {
        return bdinfo_buf;
    }

    public byte[] getEthInfo() {
        return ethinfo_buf;
    }

    public void setBdInfo(byte[] bdinfo) {
        // Copies into the existing 256-byte buffer. Longer input throws IndexOutOfBoundsException,
        // and shorter input leaves the tail bytes unchanged.
        System.arraycopy(bdinfo, 0, this.bdinfo_buf, 0, bdinfo.length);
    }

    public void setEthInfo(byte[] ethinfo) {
        // Same copy rule as setBdInfo, against the 32-byte buffer.
        System.arraycopy(ethinfo, 0, this.ethinfo_buf, 0, ethinfo.length);
    }

    public boolean isBoardInfoUpdated() {
        return bdinfoUpdate;
    }

    /**
     * Outcome codes returned by the private flash routines; Flash_OperationOngoing is used only
     * internally by the poll timer.
     */
    public enum ReturnType {
        Flash_Success,
        Flash_AddressInvalid,
        Flash_BankEraseFailed,
        Flash_BlockEraseFailed,
        Flash_BlockNrInvalid,
        Flash_BlockProtected,
        Flash_BlockProtectFailed,
        Flash_BlockProtectionUnclear,
        Flash_BlockUnprotected,
        Flash_BlockUnprotectFailed,
        Flash_CfiFailed,
        Flash_ChipEraseFailed,
        Flash_ChipUnprotectFailed,
        Flash_FunctionNotSupported,
        Flash_GroupProtectFailed,
        Flash_InvalidParameter,
        Flash_NoInformationAvailable,
        Flash_NoOperationToSuspend,
        Flash_OperationFailed,
        Flash_OperationOngoing,
        Flash_OperationTimeOut,
        Flash_ProgramFailed,
        Flash_ResponseUnclear,
        Flash_SpecificError,
        Flash_UnknownDevice,
        Flash_VppInvalid,
        Flash_WrongType
    };

    /**
     * Poll count shared by every wait loop; each loop resets it to 0 before it starts polling.
     */
    private int opCounter = 0;

    /**
     * Counts calls rather than measuring time. With udSeconds 5, the limit is 5 * 432666 =
     * 2,163,330 calls, and each call below the limit adds one.
     */
    private ReturnType FLASH_GET_TIMER(int udSeconds) {
        if (opCounter >= (udSeconds * 432666)) {
            return ReturnType.Flash_OperationTimeOut;
        }
        opCounter++;
        return ReturnType.Flash_OperationOngoing;
    }

    /* Read 16-bit flash memory */
    private int FLASH_READ(int addr) throws IOException {
        return flashSlaveService.slaveRead16(addr);
    }

    /* Write 16-bit flash memory */
    private void FLASH_WRITE(int addr, int val) throws IOException {
        flashSlaveService.slaveWrite16(addr, val);
    }

    /**
     * Returns its argument unchanged, so command values go to FLASH_WRITE as written.
     */
    private int FLASH_CMD(int val) {
        return val;
    }

    /**
     * Any index other than 0 selects device 1. Addresses here are byte addresses of 16-bit reads,
     * so each CFI field sits at twice its word offset, for example 0x20 for word 0x10.
     */
    private ReturnType FlashInit(int index) {
        ReturnType ret = ReturnType.Flash_Success;

        try {
            if (index == 0) {
                flashSelSlaveService.slaveWrite32(0, 0);
            } else {
                flashSelSlaveService.slaveWrite32(0, 1);
            }

            /* CFI issuing */
            FLASH_WRITE(0x0000, FLASH_CMD(0x98));

            /* CFI checker: expects "QRY" */
            if (((FLASH_READ(0x0020) & FLASH_CMD(0xff)) != FLASH_CMD(0x51))
                    || ((FLASH_READ(0x0022) & FLASH_CMD(0xff)) != FLASH_CMD(0x52))
                    || ((FLASH_READ(0x0024) & FLASH_CMD(0xff)) != FLASH_CMD(0x59))) {
                System.out.println("Flash_CfiFailed");
                return ReturnType.Flash_CfiFailed;
            }

            /* Read primary command set */
            int primaryCommandSetLow = FLASH_READ(0x0026) & FLASH_CMD(0xff);
            int primaryCommandSetHigh = FLASH_READ(0x0028) & FLASH_CMD(0xff);

            /* Check primary command set */
            if ((primaryCommandSetLow != 0x00) || (primaryCommandSetHigh != FLASH_CMD(0x02))) {
                System.out.println("Flash_WrongType");
                return ReturnType.Flash_WrongType;
            }

            /* Read the offset of the primary algorithm */
            int primaryAlgOffset = ((FLASH_READ(0x002a) & FLASH_CMD(0xff))
                    + ((FLASH_READ(0x002c) & FLASH_CMD(0xff)) << 8));
            // A 16-bit offset built low byte plus high byte << 8; the fields below are read at
            // (offset + n) << 1 for the same reason as the fixed addresses.
            primaryAlgOffset &= 0xffff;

            /* Read primary segment sizes */
            segmentSize = ((FLASH_READ((primaryAlgOffset + 0x0035) << 1) & FLASH_CMD(0xff))
                    + (FLASH_READ((primaryAlgOffset + 0x0037) << 1) & FLASH_CMD(0xff)));
            segmentSize &= 0xffff;

            /* Read region alignment - controller region size calculated as along block
             * size */
            int regionAlignment = FLASH_READ((primaryAlgOffset + 0x0033) << 1) & FLASH_CMD(0xff);
            // The alignment byte is an exponent: a value of 10 gives a regionSize of 1024 bytes,
            // so FlashObjectProgram accepts at most 256 ints per call.
            regionSize = 1 << (regionAlignment & 0xffff);

            /* Read number of blocks */
            blockNums = (0xffff & ((FLASH_READ(0x005a) & FLASH_CMD(0xff))
                    + ((FLASH_READ(0x005c) & FLASH_CMD(0xff)) << 8))) + 1;

            /* Read block size and calculate total flash size */
            blockSize = 0xffff & ((FLASH_READ(0x005e) & FLASH_CMD(0xff))
                    + ((FLASH_READ(0x0060) & FLASH_CMD(0xff)) << 8));
            // The size field counts 256-byte units: 0x0400 << 8 = 0x40000 (256 KiB), and 512 such
            // blocks give 0x8000000 bytes, which matches the field defaults.
            blockSize <<= 8;
            flashSize = blockNums * blockSize;

            /* Reset the device */
            FLASH_WRITE(0x0000, FLASH_CMD(0xff));

            /* Unprotect all blocks */
            for (int i = 0; i < blockNums && ret == ReturnType.Flash_Success; i++) {
                // Stops at the first block that fails to unlock and returns its code, leaving
                // later blocks untouched.
                ret = FlashBlockUnprotect(i);
                if (ret != ReturnType.Flash_Success) {
                    return ret;
                }
            }
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            return ReturnType.Flash_OperationFailed;
        }

        return ret;
    }

    /**
     * The block start is blocknr * blockSize: block 3 with 256 KiB blocks starts at 0xC0000, and
     * its status is read from 0xC0004, the third 16-bit word.
     */
    private ReturnType FlashCheckBlockProtection(int blocknr) {
        int status = 0x0000;

        if (blocknr >= blockNums) {
            System.out.println("Flash_BlockNrInvalid");
            return ReturnType.Flash_BlockNrInvalid;
        }

        /* Determine block start address */
        int offset = blocknr * blockSize;

        /* Issue "Read Block Status" command sequence */
        try {
            FLASH_WRITE(offset, FLASH_CMD(0x0090));
            FLASH_READ(offset + 0);
            FLASH_READ(offset + 2);
            status = FLASH_READ(offset + 4);
            // After masking only 0 or 1 remains, mapped to unprotected or protected below.
            status &= FLASH_CMD(0x0001); // lock bit only
            // Returns the block to Read Array before the result is reported.
            FLASH_WRITE(offset, FLASH_CMD(0x00ff));
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        /* Return the block status */
        switch (status) {
            case 0:
                return ReturnType.Flash_BlockUnprotected;
            case 1:
                return ReturnType.Flash_BlockProtected;
            default:
                return ReturnType.Flash_BlockProtectionUnclear;
        }
    }

    private ReturnType FlashBlockProtect(int blocknr) {

        if (blocknr >= blockNums) {
            System.out.println("Flash_BlockNrInvalid");
            return ReturnType.Flash_BlockNrInvalid;
        }

        /* Determine block start address */
        int offset = blocknr * blockSize;

        /* Issue "Lock
         * Block" command sequence */
        try {
            // Setup 0x60 then 0x01 locks the block; the result is confirmed by reading the lock
            // bit back, not by a status register.
            FLASH_WRITE(offset, FLASH_CMD(0x0060));
            FLASH_WRITE(offset, FLASH_CMD(0x0001));
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        /* Check if block is protected */
        if (FlashCheckBlockProtection(blocknr) != ReturnType.Flash_BlockProtected) {
            return ReturnType.Flash_BlockProtectFailed;
        }
        return ReturnType.Flash_Success;
    }

    private ReturnType FlashBlockUnprotect(int blocknr) {

        if (blocknr >= blockNums) {
            System.out.println("Flash_BlockNrInvalid");
            return ReturnType.Flash_BlockNrInvalid;
        }

        /* Determine block start address */
        int offset = blocknr * blockSize;

        /* Issue "Unlock Block" command sequence */
        try {
            // Setup 0x60 then 0xd0 clears the lock bit, which is then read back to confirm.
            FLASH_WRITE(offset, FLASH_CMD(0x0060));
            FLASH_WRITE(offset, FLASH_CMD(0x00d0));
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        /* Check if block is unprotected */
        if (FlashCheckBlockProtection(blocknr) != ReturnType.Flash_BlockUnprotected) {
            return ReturnType.Flash_BlockUnprotectFailed;
        }
        return ReturnType.Flash_Success;
    }

    private ReturnType FlashBlockReset(int offset) {

        // offset is a byte address within one device, checked against the probed or default
        // flashSize.
        if (offset >= flashSize) {
            return ReturnType.Flash_InvalidParameter;
        }

        /* Return to Read Array */
        try {
            FLASH_WRITE(offset, FLASH_CMD(0x00ff));
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return ReturnType.Flash_Success;
    }

    /**
     * A block that cannot be unlocked is returned before any erase command is sent.
     */
    private ReturnType FlashBlockErase(int blocknr) {

        if (blocknr >= blockNums) {
            return ReturnType.Flash_BlockNrInvalid;
        }

        /* Unprotect block prior to erasure */
        ReturnType ret = FlashBlockUnprotect(blocknr);
        if (ret != ReturnType.Flash_Success) {
            return ret;
        }

        /* Determine block start address */
        int offset = blocknr * blockSize;

        /* Erase flash block */
        try {
            /* Clear status register */
            FLASH_WRITE(offset, FLASH_CMD(0x0050));

            /* Block erase setup and confirm */
            opCounter = 0;
            FLASH_WRITE(offset, FLASH_CMD(0x0020));

            FLASH_WRITE(offset, FLASH_CMD(0x00d0));

            /* Timed polling of status register */
            int status;
            while (true) {
                status = FLASH_READ(offset);
                // The timer is checked before the ready bit, so after 2,163,330 polls a timeout is
                // returned even on a poll that shows ready, and the block is sent back to Read
                // Array first.
                if (FLASH_GET_TIMER(5) == ReturnType.Flash_OperationTimeOut) {
                    FlashBlockReset(offset);
                    return ReturnType.Flash_OperationTimeOut;
                }
                // Bit 7 (0x80) set means the device has finished.
                if ((status & FLASH_CMD(0x0080)) == FLASH_CMD(0x0080)) {
                    break;
                }
            }

            /* Analyse status register */
            if ((status & FLASH_CMD(0x002a)) > 0) {
                if ((status & FLASH_CMD(0x0008)) > 0) {
                    ret = ReturnType.Flash_VppInvalid;
                } else if ((status & FLASH_CMD(0x0010)) > 0 && (status & FLASH_CMD(0x0020)) > 0) {
                    ret = ReturnType.Flash_BlockEraseFailed;
                } else if ((status & FLASH_CMD(0x0002)) > 0) {
                    ret = ReturnType.Flash_BlockProtected;
                } else {
                    ret = ReturnType.Flash_BlockEraseFailed;
                }
                // Clears the error bits so they do not carry into the next command.
                FLASH_WRITE(offset, FLASH_CMD(0x0050));
            } else {
                ret = ReturnType.Flash_Success;
            }

            /* Return to Read Array */
            FLASH_WRITE(offset, FLASH_CMD(0x00ff));
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        return ret;
    }

    /**
     * offset must sit on a regionSize boundary: with 1024-byte regions, 0x100400 passes and
     * 0x100404 returns Flash_AddressInvalid. size counts ints and must be 1 to regionSize / 4. The
     * buffer is written whole, so callers pass size equal to buffer.length.
     */
    private ReturnType FlashObjectProgram(int offset, int[] buffer, int size) {
        ReturnType ret;

        /* Check region alignment */
        int regionOffset = offset & ~(regionSize - 1);

        /* Check parameters */
        if (offset > flashSize || offset != regionOffset) {
            return ReturnType.Flash_AddressInvalid;
        }
        if (size > (regionSize / 4) || size == 0) {
            return ReturnType.Flash_InvalidParameter;
        }

        /* Write data to the flash device */
        int status;
        try {
            /* Read status register, then object program setup command */
            FLASH_WRITE(offset, FLASH_CMD(0x0070));
            FLASH_WRITE(offset, FLASH_CMD(0x00e9));
            /* Wait until the device is ready */
            opCounter = 0;
            do {
                status = FLASH_READ(offset);
                if (FLASH_GET_TIMER(5) == ReturnType.Flash_OperationTimeOut) {
                    FlashBlockReset(offset);
                    return ReturnType.Flash_OperationTimeOut;
                }
            } while ((status & FLASH_CMD(0x0080)) != FLASH_CMD(0x0080));

            /* Set count */
            FLASH_WRITE(offset, FLASH_CMD(2 * size - 1));

            /* Write data to buffer */
            flashSlaveService.slaveWriteWords(offset, buffer);

            /* Confirm buffer programming */
            opCounter = 0;
            // 0xD0 confirms, and programming runs while the second loop polls for ready.
            FLASH_WRITE(offset, FLASH_CMD(0x00D0));

            do {
                status = FLASH_READ(offset);
                if (FLASH_GET_TIMER(5) == ReturnType.Flash_OperationTimeOut) {
                    FlashBlockReset(offset);
                    return ReturnType.Flash_OperationTimeOut;
                }
            } while ((status & FLASH_CMD(0x0080)) != FLASH_CMD(0x0080));

            /* Perform status register check */
            if ((status & 0x001a) > 0) {
                if ((status & FLASH_CMD(0x0008)) > 0) {
                    ret = ReturnType.Flash_VppInvalid;
                } else if ((status & FLASH_CMD(0x0002)) > 0) {
                    ret = ReturnType.Flash_BlockProtected;
                } else {
                    ret = ReturnType.Flash_ProgramFailed;
                }
                FLASH_WRITE(offset, FLASH_CMD(0x0050));
            } else {
                ret = ReturnType.Flash_Success;
            }
            FLASH_WRITE(offset, FLASH_CMD(0x00ff));
            return ret;
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        // Reached only after an IOException.
        return ReturnType.Flash_ProgramFailed;
    }

    /**
     * The return codes of the erase and program calls are not checked, so a failed block or region
     * does not stop the later ones.
     */
    private void FlashProgram(int offset, int[] buffer) {
        int region_index;
        // Every block the buffer reaches is erased before it is programmed.
        for (int block = offset / blockSize; block <= (offset + buffer.length * 4 - 1) / blockSize; block++)
            FlashBlockErase(block);
        // buffer is split into regionSize / 4-int chunks, each placed at offset + index * 4. For
        // example, 4096 ints with 256-int chunks run the loop 15 times, and the last 256 ints go
        // through the final call.
        region_index = 0;
        int[] region_buf;
        int rest_num = buffer.length;
        while (rest_num > regionSize / 4) {
            region_buf = Arrays.copyOfRange(buffer, region_index, region_index + regionSize / 4);
            FlashObjectProgram(offset + region_index * 4, region_buf, regionSize / 4);
            rest_num -= regionSize / 4;
            region_index += regionSize / 4;
        }
        // Writes a last partial or full chunk; for 300 ints that is one chunk of 256 and one of
        // 44.
        if (rest_num != 0) {
            region_buf = Arrays.copyOfRange(buffer, region_index, buffer.length);
            FlashObjectProgram(offset + region_index * 4, region_buf, rest_num);
        }

    }

    /**
     * *********Flash program interface***********
     */
    public class FlashMemory {

        private final SimpleStringProperty address;
        private final SimpleStringProperty value0;
        private final SimpleStringProperty value1;
        private final SimpleStringProperty value2;
        private final SimpleStringProperty value3;

        public FlashMemory(String addr, String val0, String val1, String val2, String val3) {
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
            address.set(addr);
        }

        public String getValue0() {
            return value0.get();
        }

        public void setValue0(String val) {
            value0.set(val);
        }

        public String getValue1() {
            return value1.get();
        }

        public void setValue1(String val) {
            value1.set(val);
        }

        public String getValue2() {
            return value2.get();
        }

        public void setValue2(String val) {
            value2.set(val);
        }

        public String getValue3() {
            return value3.get();
        }

        public void setValue3(String val) {
            value3.set(val);
        }
    }

    /**
     * A table row giving a description, a size and an address, each as a string.
     */
    public class FlashMap {

        private final SimpleStringProperty description;
        private final SimpleStringProperty size;
        private final SimpleStringProperty address;

        public FlashMap(String desc, String sz, String addr) {
            this.description = new SimpleStringProperty(desc);
            this.size = new SimpleStringProperty(sz);
            this.address = new SimpleStringProperty(addr);
        }

        public String getDescription() {
            return description.get();
        }

        public void setDescription(String val) {
            description.set(val);
        }

        public String getSize() {
            return size.get();
        }

        public void setSize(String val) {
            size.set(val);
        }

        public String getAddress() {
            return address.get();
        }

        public void setAddress(String addr) {
            address.set(addr);
        }
    }
    /**
     * Defaults for one device: 512 blocks of 256 KiB (128 MiB), 1 KiB program regions. FlashInit
     * overwrites them from the CFI table.
     */
    private int flashSize = 1 << 27;
    private int blockNums = 512;
    private int blockSize = 1 << 18;
    private int regionSize = 1 << 10;
    private int segmentSize = 32;
    /**
     * The 32 words last read by flashAccess; actWrite programs these words back at the address it
     * is given.
     */
    private int[] disp_buf = new int[32];
    private boolean bdinfoUpdate = false;
    private byte[] bdinfo_buf = new byte[256];
    private byte[] ethinfo_buf = new byte[32];

    /**
     * Accepts up to 8 hex digits, with or without one dot. It left-pads to 8 digits, clears the
     * low 2 bits and returns the result as a decimal string. For example, "ff8.3" becomes
     * "0000FF83", then 0xFF80, the field shows "0000.ff80" and "65408" is returned. Text that is
     * not hex makes Long.decode throw, and callers show that in a dialog.
     */
    private String checkString(TextField textField) throws Exception {
        String str = textField.getText();
        int dotIndex = str.indexOf(".");
        int length = str.length();
        String tmp;

        // check address string format
        if (dotIndex != -1) {
            tmp = str.substring(dotIndex + 1, length);
            if (tmp.contains(".")) {
                textField.setText("0000.0000");
                throw new Exception("Contains more than 1 dots");
            }
            str = str.substring(0, dotIndex) + str.substring(dotIndex + 1, length);
        }

        // adjust address string
        length = str.length();
        // The length is checked after the dot has been removed, so "12345.6789" counts 9 digits
        // and is rejected.
        if (length > 8) {
            textField.setText("0000.0000");
            throw new Exception("address range is wrong");
        } else if (length < 8) {
            for (int i = 0; i < (8 - length); i++) {
                str = "0" + str;
            }
        }
        str = str.toUpperCase();

        String s = str.substring(0, 4);
        s += ".";
        s += str.substring(4, 8);
        textField.setText(s);
        str = "0x" + str;
        long data = Long.decode(str);
        // The int literal widens to a long with the upper bits set, so only the low 2 bits are
        // cleared and the address becomes word-aligned.
        data &= 0xfffffffc;
        str = String.valueOf(data);

        String formatString = String.format("%04x.%04x", (data >> 16), (data & 0xffff));
        textField.setText(formatString);
        return str;
    }

    private void flashAccess(long addr) {
        // Keeps bits 0 to 26, the offset inside the selected device; bit 27 was already used to
        // pick the device.
        long relAddr = addr & 0x7ffffffl;
        try {
            disp_buf = flashSlaveService.slaveReadWords((int) relAddr, 32);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        ObservableList<FlashMemory> data = FXCollections.observableArrayList();
        // 32 words become 8 rows of 4, each row 16 bytes. For addr 0x0FF80000, row 1 is labelled
        // "0FF8.0010". Masking with 0xffffffffl prints negative ints as unsigned.
        for (int row = 0; row < 8; row++) {
            long address = addr + row * 16;
            String as = String.format("%08X", address);
            String addrStr = as.substring(0, 4) + "." + as.substring(4, 8);
            String val0Str = String.format("%08X", disp_buf[row * 4 + 0] & 0xffffffffl);
            String val1Str = String.format("%08X", disp_buf[row * 4 + 1] & 0xffffffffl);
            String val2Str = String.format("%08X", disp_buf[row * 4 + 2] & 0xffffffffl);
            String val3Str = String.format("%08X", disp_buf[row * 4 + 3] & 0xffffffffl);
            data.add(new FlashMemory(addrStr, val0Str, val1Str, val2Str, val3Str));
        }
    }

    public void actRead(TextField textField) {
        String str;
        try {
            str = checkString(textField);
        } catch (Exception ex) {
            MsgBox.exceptDialog("Exception", null, ex.toString(), ex);
            return;
        }
        long addr = Long.decode(str);
        try {
            // Bit 27 of the address is shifted down to 0 or 1 to select the device: 0x0FF80000
            // selects device 1. The select is written before the range check.
            flashSelSlaveService.slaveWrite32(0, (((int) addr & 0x08000000) >> 27));
            // With flashSize 1 << 27, the upper bound is 0x0FFFFF80, which leaves room for the 128
            // bytes read. Doubling flashSize covers both devices.
            if ((addr < 0) || (addr > (flashSize * 2 - 128))) {
                MsgBox.warnDialog("Warning", "Flash start address range is\n0x0000.0000 - 0x0FFF.FF80");
                return;
            }
            // Returns the device to Read Array so flashAccess shows stored data.
            FLASH_WRITE(((int) addr & 0x7ffffff), FLASH_CMD(0xff));
            flashAccess(addr);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

    }

    public void actWrite(TextField textField) {
        String str;
        try {
            str = checkString(textField);
        } catch (Exception ex) {
            MsgBox.exceptDialog("Exception", null, ex.toString(), ex);
            return;
        }
        long addr = Long.decode(str);
        try {
            flashSelSlaveService.slaveWrite32(0, (((int) addr & 0x08000000) >> 27));
            // Outside pro mode, writes are limited to the top 512 KiB of device 1.
            if (((addr < 0x0FF80000) || (addr > 0x0FFFFF80)) && (!btsView.proMode)) {
                MsgBox.errDialog("Address Error", "Please assign flash writing address in range of 0x0FF80000 - 0x0FFFFF80.");
                return;
            }
            // Example: addr 0x0FFC0040 gives low bits 0x07FC0040, blockAddr 0x07FC0000 and
            // blockOffset 0x40. It reads one block of 65536 words, because (0x40 + 127) / 0x40000
            // is 0.
            long blockAddr = addr & 0x7ffffffl & (~(blockSize - 1));//get block begin address
            long blockOffset = (addr & 0x7ffffffl) % blockSize;//get block offset
            // FlashProgram erases every block it programs, so each block the 32 words reach is
            // read whole (a second one when they run past the first one's end) and written back.
            int[] block_buf = flashSlaveService.slaveReadWords((int) blockAddr, (int) ((blockOffset + 127) / blockSize + 1) * (blockSize / 4));
            // The 32 words overwrite the read copy at word index blockOffset / 4, so the rest of
            // the block is written back unchanged after the erase.
            System.arraycopy(disp_buf, 0, block_buf, (int) blockOffset / 4, 32);

            FlashProgram((int) blockAddr, block_buf);
            // FlashProgram leaves each region in Read Array already; this puts the block start in
            // Read Array before the read-back.
            FLASH_WRITE((int) blockAddr, FLASH_CMD(0xff));
            flashAccess(addr);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void actErase(TextField textField) {
        String str;
        try {
            str = checkString(textField);
        } catch (Exception ex) {
            MsgBox.exceptDialog("Exception", null, ex.toString(), ex);
            return;
        }
        long addr = Long.decode(str);

        try {
            flashSelSlaveService.slaveWrite32(0, (((int) addr & 0x08000000) >> 27));
            // Erases the whole block that holds the address: low 27 bits divided by blockSize. An
            // index of blockNums or more is rejected by FlashBlockErase.
            FlashBlockErase(((int) addr & 0x07ffffff) / blockSize);
            // Parses the field again, which checkString has already normalised, then resets and
            // shows the erased block.
            actReset(textField);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void actCFIQry(TextField textField) {
        String str;
        try {
            str = checkString(textField);
        } catch (Exception ex) {
            MsgBox.exceptDialog("Exception", null, ex.toString(), ex);
            return;
        }
        long addr = Long.decode(str);

        try {
            flashSelSlaveService.slaveWrite32(0, (((int) addr & 0x08000000) >> 27));
            // 0x98 puts the device in CFI query mode, so flashAccess shows query data. The device
            // stays in that mode until a 0xff write, such as from actRead or actReset.
            FLASH_WRITE(((int) addr & 0x7ffffff), FLASH_CMD(0x98));
            flashAccess(addr);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void actReset(TextField textField) {
        String str;
        try {
            str = checkString(textField);
        } catch (Exception ex) {
            MsgBox.exceptDialog("Exception", null, ex.toString(), ex);
            return;
        }
        long addr = Long.decode(str);

        try {
            flashSelSlaveService.slaveWrite32(0, (((int) addr & 0x08000000) >> 27));
            if ((addr < 0) || (addr > (flashSize * 2 - 128))) {
                MsgBox.warnDialog("Warning", "Flash start address range is\n0x0000.0000 - 0x0FFF.FF80");
                return;
            }
            // FlashBlockReset writes 0xff at the same address as the next line.
            FlashBlockReset(((int) addr & 0x07ffffff));
            FLASH_WRITE(((int) addr & 0x7ffffff), FLASH_CMD(0xff));
            flashAccess(addr);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void actRanIncTest(TextField textField, int flag) {

        long address;
        int total_num;
        int[] test_buf;
        // Fixed test address in device 1; its low bits 0x07F80000 fall in block 510 of 256 KiB
        // blocks, the only block erased for these 16 KiB.
        address = 0x0FF80000l;
        total_num = 4096;
        test_buf = new int[total_num];
        try {
            // Device 1 is selected directly, matching bit 27 of the test address.
            flashSelSlaveService.slaveWrite32(0, 1);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }

        for (int i = 0; i < total_num; i++) {
            // flag 1 fills 0, 1, 2 and so on; flag 0 fills random 32-bit values; any other flag
            // leaves the buffer as zeros.
            if (flag == 1) {
                test_buf[i] = i;
            } else if (flag == 0) {
                // The product ranges from 0 to 2^32 - 1, exclusive, and the cast to int wraps
                // values at or above 2^31 to negative.
                long ran = (long) (Math.random() * (Math.pow(2d, 32d) - 1d));
                test_buf[i] = (int) (ran & 0xffffffffl);
            }
        }

        FlashProgram((int) address & 0x7ffffff, test_buf);
        // Points the field at the test address so actRead reads back its first 32 words.
        textField.setText("0FF8.0000");
        actRead(textField);
    }
}
