/*
 * Configures a single 64-bit channel on the FMCB tab by adding one path per list for the
 * generator, checker, frequency counter, loopback controller and master driver, all under
 * fmc_cmos_system_1.
 */
package com.intel.bts;

public class SCmosb extends Xcvr
{

public SCmosb(BtsView bv)
{
super(bv);
tabName = BtsView.TabName.FMCB;
fpgaImageType = ProgrammerApp.ImageType.SVID;
numOfChannel = 1;
bitWidth = 64;
for (int i = 0; i < numOfChannel; i++)
	{
	dataGeneratorPathNameArray.add(String.format("fmc_cmos_system_1|fmc_cmos_system_0|data_pattern_generator_%d", i));
	dataCheckerPathNameArray.add(String.format("fmc_cmos_system_1|fmc_cmos_system_0|data_pattern_checker_%d", i));
	freqCounterPathNameArray.add(String.format("fmc_cmos_system_1|freq_counter_%d", i));
	loopbackContPathNameArray.add(String.format("fmc_cmos_system_1|nativePHY_loopback_cont_%d", i));
	masterDriverPathNameArray.add(String.format("fmc_cmos_system_1|fmc_cmos_system_0|master_driver_com_%d", i));
	}
// Port state here comes from the second port radio button, while SFmcb and SPcie read the first.
setPortSelectd(bvController.radioButtonPort2.isSelected());
}

} // class SCmosb
