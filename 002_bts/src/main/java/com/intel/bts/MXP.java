/*
 * Sets up the shared transceiver test base for the MXP tab with four GXT channels, 128-bit data
 * and the MXP FPGA image, then fills every path list with the same instance name for each channel.
 */
package com.intel.bts;

import java.util.logging.Logger;

/**
 * Contains methods for MXP test.
 */
public class MXP extends Xcvr {

    /**
     * The constructor.
     * @param bv The BtsView class object.
     */
    public MXP(BtsView bv) {
        super(bv);

        // initialization
        tabName = BtsView.TabName.MXP;
        fpgaImageType = ProgrammerApp.ImageType.MXP;
        numOfChannel = 4;
        bitWidth = 128;

        // i runs from 0 to 4 and 2 is skipped by stepping to 3, so the names end in 0, 1, 3 and 4,
        // which is four entries to match numOfChannel.
        for (int i = 0; i < numOfChannel + 1; i++) {
            if (i == 2) {
                i++;
            }

            dataGeneratorPathNameArray.add(String.format("mxp_xcvr_test_%d", i));
            dataCheckerPathNameArray.add(String.format("mxp_xcvr_test_%d", i));
            freqCounterPathNameArray.add(String.format("mxp_xcvr_test_%d", i));
            loopbackContPathNameArray.add(String.format("mxp_xcvr_test_%d", i));
            reconfigPathNameArray.add(String.format("mxp_xcvr_test_%d", i));
            defaultPmaPathNameArray.add(String.format("mxp_xcvr_test_%d", i));
            xcvrType.add("GXT");
        }

        // Passes the current state of the first port radio button to the base class.
        setPortSelectd(bvController.radioButtonPort1.isSelected());
    }

    /**
     * Logger object.
     */
    public static final Logger myLogger = MyLogger.getInstance(false);
}
