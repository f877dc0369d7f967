/*
 * Drives the system-information tab. It fills a fixed address table and opens a read-write master
 * service on the MAX device at base SYS_INFO_ADDR. It then shows the version register and the
 * device service paths, and loads board identity from EEPROM into labels and text fields. init
 * runs these steps in order, and the register helpers only work after it, since maxReadAccess and
 * maxWriteAccess go through masterService. setBoardInfo works the other way: it takes the edited
 * fields, derives three MAC addresses from the serial number and writes everything back to EEPROM,
 * while close releases the master service.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;

public class SysInfo extends BtsModule
{
    public SysInfo(BtsView bv)
    {
        super(bv);
        tabName = BtsView.TabName.SYSINFO;
    }

    @Override
    public boolean init()
    {
        try
        {
            qsysMapFill();

            AppMain.myLogger.info("Claim sysinfo master service.");
            // The master service is created before getMaxVersion because that read goes through
            // masterService; any exception from these steps, EEPROM access included, is logged and
            // makes init return false.
            masterService = new MasterService(clientApp, SysConService.DeviceType.MAX, btsView.maxIndex, "phy_0", SYS_INFO_ADDR,
                28, SysConService.AccessMode.READWRITE);

            getMaxVersion(bvController.labelMaxVer);
            getJtagChainInfo();
            // Fields are pushed to the UI only when at least one text field was read back;
            // otherwise updateBoardInfo is skipped and the controls keep whatever they held.
            if (readBoardInfo())
                updateBoardInfo();
        }
        catch (Exception ex)
        {
            AppMain.myLogger.severe(ex.toString());
            return false;
        }

        return true;
    }

    /**
     * One row of the address table, holding a description and an address-range text as JavaFX
     * string properties behind plain getters and setters.
     */
    public class QsysMap
    {
        public QsysMap(String des, String addr)
        {
            desc = new SimpleStringProperty(des);
            address = new SimpleStringProperty(addr);
        }

        public String getDesc()
        {
            return desc.get();
        }

        public void setDesc(String des)
        {
            desc.set(des);
        }

        public String getAddress()
        {
            return address.get();
        }

        public void setAddress(String addr)
        {
            address.set(addr);
        }

        final private SimpleStringProperty desc;
        final private SimpleStringProperty address;
    }

    private MasterService masterService = null;

    /**
     * Base of the MAX register block; offset 0x0 is read as the version, while offsets 0x8 and 0xC
     * are pulsed by cpuReset and sReset.
     */
    private static final int SYS_INFO_ADDR = 0x0020;

    private boolean boardInfoUpdateFlag = true;
    public String boardName;
    public String boardPN;
    public String boardSN;
    public String boardRev;
    public String fpgaMac0;
    public String fpgaMac1;
    /**
     * Raw HPS MAC bytes from EEPROM; updateBoardInfo indexes the first six, so this must be set by
     * readBoardInfo before that runs.
     */
    public byte[] hpsMac;

    /**
     * Display-only data: the rows are fixed text and nothing here reads hardware.
     */
    private void qsysMapFill()
    {
        ObservableList<QsysMap> data = FXCollections.observableArrayList();
        data.addAll(
            new QsysMap("I2C_zqsfp", "0x0005.0040 - 0005.007F"),
            new QsysMap("I2C_sfpa", "0x0004.0040 - 0004.007F"),
            new QsysMap("I2C_video", "0x0003.0040 - 0003.007F"),
            new QsysMap("I2C_cleaner", "0x0002.0040 - 0002.007F"),
            new QsysMap("Push Button", "0x0001.0030 - 0001.003F"),
            new QsysMap("DIP Switch", "0x0001.0020 - 0001.002F"),
            new QsysMap("LED out", "0x0001.0000 - 0001.000F"),
            new QsysMap("I2C_main", "0x0000.0040 - 0000.007F"),
            new QsysMap("Production Info", "0x0000.0000 - 0000.000F"));
        bvController.tableViewQsysMap.setItems(data);
    }

    /**
     * Lists MAX devices first, then FPGA devices, numbered from 1, so one MAX and one FPGA give
     * lines "1: ..." and "2: ..." in that order; the text area is cleared first so repeated calls
     * do not accumulate.
     */
    private void getJtagChainInfo()
    {
        ArrayList<String> connections = new ArrayList<>();
        for (DeviceInfo deviceInfo : clientApp.getMainBoardInfo().getMaxInfoArray())
            connections.add(deviceInfo.getServicePath());
        for (DeviceInfo deviceInfo : clientApp.getMainBoardInfo().getFpgaInfoArray())
            connections.add(deviceInfo.getServicePath());

        int cnt = 0;

        bvController.textAreaJtagChain.setText("");
        for (String con : connections)
            bvController.textAreaJtagChain.appendText((++cnt) + ": " + con
                + System.getProperty("line.separator"));
    }

    /**
     * A null field leaves its label with only the prefix and puts a placeholder pattern in the
     * text field, giving the user something to edit before setBoardInfo writes it back.
     */
    public void updateBoardInfo()
    {
        if (boardName != null)
        {
            bvController.labelBoardName.setText("Board Name: " + boardName);
            bvController.textFieldBoardName.setText(boardName);
        }
        else
        {
            bvController.labelBoardName.setText("Board Name: ");
            bvController.textFieldBoardName.setText("Stratix 10 SoC Development Kit");
        }

        if (boardPN != null)
        {
            bvController.labelBoardPN.setText("Board P/N: " + boardPN);
            bvController.textFieldBoardPN.setText(boardPN);
        }
        else
        {
            bvController.labelBoardPN.setText("Board P/N: ");
            bvController.textFieldBoardPN.setText("6XX-44503R-XX");
        }

        if (boardSN != null)
        {
            bvController.labelBoardSN.setText("Serial number: " + boardSN);
            bvController.textFieldBoardSN.setText(boardSN);
        }
        else
        {
            bvController.labelBoardSN.setText("Serial number: ");
            bvController.textFieldBoardSN.setText("10SLTSoC0XXXXXX");
        }

        if (boardRev != null)
        {
            bvController.labelBoardRev.setText("Board Revision:" + boardRev);
            bvController.textFieldBoardRev.setText(boardRev);
        }
        else
        {
            bvController.labelBoardRev.setText("Board Revision:");
            bvController.textFieldBoardRev.setText("Rev X");
        }

        if (fpgaMac0 != null)
            bvController.labelMac0.setText("MAC0:" + fpgaMac0);
        else
            bvController.labelMac0.setText("MAC0:");

        if (fpgaMac1 != null)
            bvController.labelMac1.setText("MAC1:" + fpgaMac1);
        else
            bvController.labelMac1.setText("MAC1:");

        // MAC2 is shown only if some byte among the first six is neither 0x00 nor 0xFF (-1 as a
        // Java byte), so an all-0x00 or all-0xFF read shows an empty value.
        boolean checkMacOK = false;
        for (int i = 0; i < 6; ++i)
        {
            if (hpsMac[i] != 0 && hpsMac[i] != -1)
            {
                checkMacOK = true;
                break;
            }
        }
        if (checkMacOK)
        {
            // Bytes print in reverse array order, hpsMac[5] first; %02x on a negative byte prints
            // its two unsigned hex digits, so (byte) 0xED gives "ed" before uppercasing.
            String str = String.format(
                "%02x:%02x:%02x:%02x:%02x:%02x",
                hpsMac[5],
                hpsMac[4],
                hpsMac[3],
                hpsMac[2],
                hpsMac[1],
                hpsMac[0]);
            bvController.labelMac2.setText("MAC2:" + str.toUpperCase());
        }
        else
        {
            bvController.labelMac2.setText("MAC2:");
        }
    }

    /**
     * Returns false only when all six string fields come back null; hpsMac is read after that
     * check and does not affect the result.
     */
    public boolean readBoardInfo() throws Exception
    {
        boolean rt = true;
        Eeprom eep = new Eeprom(btsView);
        eep.Init();

        boardName = eep.readBoardName();
        boardPN = eep.readBoardPN();
        boardSN = eep.readBoardSN();
        boardRev = eep.readBoardRev();
        fpgaMac0 = eep.readFPGAMAC(0);
        fpgaMac1 = eep.readFPGAMAC(1);
        if (boardName == null && boardPN == null && boardSN == null
            && boardRev == null && fpgaMac0 == null && fpgaMac1 == null)
            rt = false;
        hpsMac = eep.readHPSMAC(1);

        eep.Close();
        return rt;
    }

    public boolean setBoardInfo() throws Exception
    {
        String[] fpgaMacStrings = new String[2];
        String sn = bvController.textFieldBoardSN.getText().trim();
        byte[] macBytes = new byte[6];

        int snDigital;
        try
        {
            // Keeps the digits after the last non-digit: "ABC0123" becomes "0123" and parses to
            // 123. An all-digit text has no match and is parsed whole; empty text or a trailing
            // non-digit leaves nothing numeric, parseInt throws, and the method returns false
            // before the EEPROM is opened.
            String snStr = sn.replaceAll(".*\\D(\\d*)", "$1");
            snDigital = Integer.parseInt(snStr, 10);
        }
        catch (Exception ex)
        {
            MsgBox.errDialog("MAC Convert ERROR", "Failed to convert SN to MAC address");
            AppMain.myLogger.severe(ex.toString());
            return false;
        }

        macBytes[0] = 0;
        macBytes[1] = 7;
        macBytes[2] = (byte) 0xED;
        // The first three bytes are fixed; the fourth depends on BtsView.chipVersion being exactly
        // "HTPRD".
        if ("HTPRD".equals(BtsView.chipVersion))
            macBytes[3] = 0x36;
        else
            macBytes[3] = 0x30;
        // Each board takes three consecutive addresses from serial*3, low 16 bits only: serial 123
        // gives 369 = 0x0171, so MAC0 ends 01:71, MAC1 01:72 and the HPS MAC 01:73; tripled values
        // above 0xFFFF wrap.
        macBytes[4] = (byte) (((snDigital * 3) & 0xff00) >> 8);
        macBytes[5] = (byte) ((snDigital * 3) & 0xff);
        fpgaMacStrings[0] = String.format(
            "%02x:%02x:%02x:%02x:%02x:%02x",
            macBytes[0],
            macBytes[1],
            macBytes[2],
            macBytes[3],
            macBytes[4],
            macBytes[5]);

        macBytes[4] = (byte) ((((snDigital * 3) + 1) & 0xff00) >> 8);
        macBytes[5] = (byte) (((snDigital * 3) + 1) & 0xff);
        fpgaMacStrings[1] = String.format(
            "%02x:%02x:%02x:%02x:%02x:%02x",
            macBytes[0],
            macBytes[1],
            macBytes[2],
            macBytes[3],
            macBytes[4],
            macBytes[5]);

        // macBytes is reused, so from here it holds the HPS address; both FPGA strings were
        // already formatted from the earlier values.
        macBytes[4] = (byte) ((((snDigital * 3) + 2) & 0xff00) >> 8);
        macBytes[5] = (byte) (((snDigital * 3) + 2) & 0xff);

        Eeprom eep = new Eeprom(btsView);
        eep.Init();
        // Map version 2 is written first, then each field; FPGA addresses go in as uppercase
        // strings, the HPS address as raw bytes in macBytes[0]-first order.
        eep.writeMapVer(2);
        eep.writeBoardName(bvController.textFieldBoardName.getText().trim());
        eep.writeBoardPN(bvController.textFieldBoardPN.getText().trim());
        eep.writeBoardSN(sn);
        eep.writeBoardRev(bvController.textFieldBoardRev.getText().trim());
        eep.writeFPGAMAC(fpgaMacStrings[0].toUpperCase(), 0);
        eep.writeFPGAMAC(fpgaMacStrings[1].toUpperCase(), 1);
        eep.writeHPSMAC(macBytes, 1);
        eep.Close();

        return true;
    }

    private int maxReadAccess(int address) throws IOException
    {
        return masterService.masterRead32(address);
    }

    private void maxWriteAccess(int address, int val) throws IOException
    {
        masterService.masterWrite32(address, val);
    }

    private void getMaxVersion(Label label)
    {
        try
        {
            // Keeps the low 16 bits and prints hex without leading zeros, e.g. 0x12340A05 shows
            // "A05"; a read error is only logged and leaves the label unchanged.
            int maxVersion = maxReadAccess(SYS_INFO_ADDR + 0x0);
            maxVersion &= 0xFFFF;
            label.setText("MAX Version: "
                + Long.toHexString(maxVersion).toUpperCase());
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public MasterService getMasterService()
    {
        return masterService;
    }

    public void sReset()
    {
        try
        {
            // Writes 0 then 1 to offset 0xC; this order leaves the register at 1 afterwards, and
            // an I/O error is only logged, possibly after the first write.
            maxWriteAccess(SYS_INFO_ADDR + 0x00c, 0);
            maxWriteAccess(SYS_INFO_ADDR + 0x00c, 1);
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    public void cpuReset()
    {
        try
        {
            // Same 0-then-1 sequence as sReset, on offset 0x8.
            maxWriteAccess(SYS_INFO_ADDR + 0x0008, 0);
            maxWriteAccess(SYS_INFO_ADDR + 0x0008, 1);
        }
        catch (IOException ex)
        {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    @Override
    public void close()
    {
        if (null != masterService)
        {
            masterService.closeService();
            // Clearing the reference makes a second close do nothing.
            masterService = null;
        }
    }
}
