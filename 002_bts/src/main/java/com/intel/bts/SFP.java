/*
 * Sets up a single-channel SFP transceiver test on the QSFP_SFP image, selected by radio button 3,
 * with one fixed path name in each path list and type GXT.
 */
package com.intel.bts;

public class SFP extends Xcvr {

    public SFP(BtsView btsView) {
        super(btsView);
        tabName = BtsView.TabName.QSFP_SFP;
        fpgaImageType = ProgrammerApp.ImageType.QSFP_SFP;
        numOfChannel = 1;
        bitWidth = 128;

        setPortSelectd(bvController.radioButtonPort3.isSelected());

        // This one path name keeps the trailing '|' exactly as written, unlike the numbered QSFP
        // and SDI names.
        dataGeneratorPathNameArray.add("sfp0_xcvr_test|");
        dataCheckerPathNameArray.add("sfp0_xcvr_test|");
        freqCounterPathNameArray.add("sfp0_xcvr_test|");
        loopbackContPathNameArray.add("sfp0_xcvr_test|");
        reconfigPathNameArray.add("sfp0_xcvr_test|");
        defaultPmaPathNameArray.add("sfp0_xcvr_test|");
        xcvrType.add("GXT");
    }
}
