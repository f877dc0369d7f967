/*
 * Configures the transceiver base for the FMCB tab as a single 128-bit channel whose generator,
 * checker and loopback paths sit under fmc_cmos_system_0.
 */
package com.intel.bts;

public class CMOSB extends Xcvr {
	public CMOSB(BtsView bv) {
		super(bv);

		tabName = BtsView.TabName.FMCB;
		fpgaImageType = ProgrammerApp.ImageType.FMCB;
		// Single channel design.
		numOfChannel = 1;
		bitWidth = 128;
		for (int i = 0; i < numOfChannel; i++) {
			dataGeneratorPathNameArray.add(String.format("fmc_cmos_system_0|data_pattern_generator_%d", i));
			dataCheckerPathNameArray.add(String.format("fmc_cmos_system_0|data_pattern_checker_%d", i));
			loopbackContPathNameArray.add(String.format("fmc_cmos_system_0|nativePHY_loopback_cont_%d", i));
		}
		// The port follows the second-port radio button as it stands at construction.
		setPortSelectd(bvController.radioButtonPort2.isSelected());
	}
}
