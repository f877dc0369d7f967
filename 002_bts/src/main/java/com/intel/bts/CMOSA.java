/*
 * Configures the transceiver base for the FMCA tab as a single 128-bit channel whose generator,
 * checker and loopback paths sit under cmos_system_0.
 */
package com.intel.bts;

public class CMOSA extends Xcvr {
	public CMOSA(BtsView bv) {
		super(bv);
		tabName = BtsView.TabName.FMCA;
		fpgaImageType = ProgrammerApp.ImageType.FMCA;
		// Single channel design.
		numOfChannel = 1;
		bitWidth = 128;
		for (int i = 0; i < numOfChannel; i++) {
			dataGeneratorPathNameArray.add(String.format("cmos_system_0|data_pattern_generator_%d", i));
			dataCheckerPathNameArray.add(String.format("cmos_system_0|data_pattern_checker_%d", i));
			loopbackContPathNameArray.add(String.format("cmos_system_0|nativePHY_loopback_cont_%d", i));
		}
		// The port follows the second-port radio button as it stands at construction.
		setPortSelectd(bvController.radioButtonPort2.isSelected());
	}
}
