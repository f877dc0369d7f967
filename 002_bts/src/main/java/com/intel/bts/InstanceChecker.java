package com.intel.bts;

import java.io.IOException;

/**
 * Application instance checker.
 *   Each Bts application has the same claim_addr to search the claim node.
 *   If the same application tries to open twice, system returns failed status.
 */
public class InstanceChecker {

    private final GuiType guiType;
    private final BtsView btsView;

    /**
     * GUI type.
     */
    public enum GuiType {
        /**
         * BTS type.
         */
        BTS("Board Test System GUI", BTS_CLAIM_ADDR),

        /**
         * I2C type.
         */
        I2C("Power or Clock GUI", I2C_CLAIM_ADDR);

        private final String appName;
        private final int sysAddr;

        private GuiType(String name, int addr) {
            appName = name;
            sysAddr = addr;
        }

        /**
         * Get the application type.
         * @return The application type.
         */
        public String getType() {
            return appName;
        }

        /**
         * Get the system address.
         * @return The system address.
         */
        public int getAddr() {
            return sysAddr;
        }
    }

    /**
     * Constructor.
     * @param bv BtsView.
     * @param gt GuiType.
     */
    public InstanceChecker(BtsView bv, GuiType gt) {
        btsView = bv;
        guiType = gt;
    }

    /**
     * Register the instance.
     * @return If it is successful.
     */
    public boolean registerInstance() {

        try {
            AppMain.myLogger.info(String.format("Application Register. Type: %s", guiType.getType()));

            // EXCLUSIVE claim on this GUI type's address. A second instance of the same type fails
            // here with IOException and gets false. The claim is held until unregisterInstance
            // closes masterService.
            masterService = new MasterService(btsView.clientApp, SysConService.DeviceType.MAX,
                    btsView.maxIndex, "phy_0", guiType.getAddr(), 4, SysConService.AccessMode.EXCLUSIVE);

            return true;
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            final String helpMsg = "Please make sure the following settings are correct:\n"
                    + "-Make sure SW2[1-3] is OFF/OFF/OFF\n"
                    + "-Make sure device list on JTAG chain is correct.\n"
                    + "-Only one application instance is opened.\n"
                    + "-All service is closed which is opened or claimed by system-console.\n"
                    + "-Connect the board through on board USB-Blaster II.\n\n"
                    + "If all settings are correct and still have the problem, you can try the following methods:\n"
                    + "-End jtagserver.exe process on Windows Task Manager then restart this application.\n"
                    + "-Power cycle the board and then restart this application.\n"
                    + "-Restart your computer and then restart this application.\n"
                    + "-Reconfigure the system MAX image then restart this application.";
            // The dialog shows only when warningEnabled is set. HeartBeat sets it after a good
            // read and clears it during restart, so failed reconnect attempts are only logged.
            if (btsView.warningEnabled) {
                MsgBox.errDialog("Error", null, "Failed to register GUI application!", helpMsg);
            }
            return false;
        }
    }

    /**
     * Unregister the instance.
     */
    public void unregisterInstance() {
        // The null check makes repeated calls, or a call after a failed register, do nothing.
        if (null != masterService) {
            masterService.closeService();
            masterService = null;
        }
    }

    private MasterService masterService = null;

    // Make sure claim addr is unique
    private static final int BTS_CLAIM_ADDR = 0x18;
    /**
     * BTS and I2C use different addresses, so one of each can run at once, while two of the same
     * type conflict.
     */
    private static final int I2C_CLAIM_ADDR = 0x1C;
}
