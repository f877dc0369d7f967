/*
 * Sets up a two-channel SDI transceiver test on the QSFP_SFP image, naming the channels
 * sdi_xcvr_test_0 and sdi_xcvr_test_1 with type GX in every path list.
 */
package com.intel.bts;

public class SDI extends Xcvr {

    public SDI(BtsView btsView) {
        super(btsView);
        tabName = BtsView.TabName.QSFP_SFP;
        fpgaImageType = ProgrammerApp.ImageType.QSFP_SFP;
        numOfChannel = 2;
        bitWidth = 128;

        for (int i = 0; i < numOfChannel; i++) {
            dataGeneratorPathNameArray.add(String.format("sdi_xcvr_test_%d", i));
            dataCheckerPathNameArray.add(String.format("sdi_xcvr_test_%d", i));
            freqCounterPathNameArray.add(String.format("sdi_xcvr_test_%d", i));
            loopbackContPathNameArray.add(String.format("sdi_xcvr_test_%d", i));
            reconfigPathNameArray.add(String.format("sdi_xcvr_test_%d", i));
            defaultPmaPathNameArray.add(String.format("sdi_xcvr_test_%d", i));
            xcvrType.add("GX");
        }

        // The selection follows radio button 2, the same button QSFP port 1 uses.
        setPortSelectd(bvController.radioButtonPort2.isSelected());
    }
}
