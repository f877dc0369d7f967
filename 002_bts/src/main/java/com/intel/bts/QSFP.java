/*
 * Sets up a four-channel transceiver test for one of two QSFP ports on the QSFP_SFP image. Every
 * channel gets the same path name in all six path lists and the type GXT.
 */
package com.intel.bts;

public class QSFP extends Xcvr {

    public QSFP(BtsView btsView, int qsfpID) {
        super(btsView);
        tabName = BtsView.TabName.QSFP_SFP;
        fpgaImageType = ProgrammerApp.ImageType.QSFP_SFP;
        numOfChannel = 4;
        bitWidth = 128;

        // Port 0 follows radio button 1 and port 1 follows radio button 2; any other ID is only
        // logged, so the port selection is not set.
        switch (qsfpID) {
            case 0:
                setPortSelectd(bvController.radioButtonPort1.isSelected());
                break;
            case 1:
                setPortSelectd(bvController.radioButtonPort2.isSelected());
                break;
            default:
                AppMain.myLogger.severe("no such portID for QSFP");
                break;
        }

        for (int i = 0; i < numOfChannel; i++) {
            int chan = i;
            // Channel numbers skip 2: i = 0, 1, 2, 3 gives 0, 1, 3, 4, so qsfpID 1 at i = 2 yields
            // "qsfp1_xcvr_test_3".
            if (i > 1) {
                chan = i + 1;
            }
            dataGeneratorPathNameArray.add(String.format("qsfp%d_xcvr_test_%d", qsfpID, chan));
            dataCheckerPathNameArray.add(String.format("qsfp%d_xcvr_test_%d", qsfpID, chan));
            freqCounterPathNameArray.add(String.format("qsfp%d_xcvr_test_%d", qsfpID, chan));
            loopbackContPathNameArray.add(String.format("qsfp%d_xcvr_test_%d", qsfpID, chan));
            reconfigPathNameArray.add(String.format("qsfp%d_xcvr_test_%d", qsfpID, chan));
            defaultPmaPathNameArray.add(String.format("qsfp%d_xcvr_test_%d", qsfpID, chan));
            xcvrType.add("GXT");
        }
    }
}
