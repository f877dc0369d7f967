/*
 * Configures sixteen 64-bit channels on the FMCB tab. Each channel gets one path, and all seven
 * per-channel path lists receive that same string, so a channel's generator, checker, counter,
 * loopback, reconfiguration, master and default PMA entries all point at one bank subsystem.
 */
package com.intel.bts;

public class SFmcb extends Xcvr
{

public SFmcb(BtsView bv)
{
super(bv);
tabName = BtsView.TabName.FMCB;
fpgaImageType = ProgrammerApp.ImageType.SVID;
numOfChannel = 16;
bitWidth = 64;
for (int i = 0; i < numOfChannel; i++)
	{
	String c = "c";
	// Channels 0-5 map to bank 4c, 6-11 to 4d and 12-15 to 4e. i % 6 restarts the subsystem number
	// in each bank: channel 7 becomes fmc_xcvr_bank_4d_system_1 and channel 15 becomes
	// fmc_xcvr_bank_4e_system_3.
	if (5 >= i)
		c = "c";
	else if (6 <= i && 11 >= i)
		c = "d";
	else if (12 <= i && 15 >= i)
		c = "e";
	dataGeneratorPathNameArray.add(String.format("fmc_xcvr_system_0|fmc_xcvr_bank_4%s_system_%d", c, i % 6));
	dataCheckerPathNameArray.add(String.format("fmc_xcvr_system_0|fmc_xcvr_bank_4%s_system_%d", c, i % 6));
	freqCounterPathNameArray.add(String.format("fmc_xcvr_system_0|fmc_xcvr_bank_4%s_system_%d", c, i % 6));
	loopbackContPathNameArray.add(String.format("fmc_xcvr_system_0|fmc_xcvr_bank_4%s_system_%d", c, i % 6));
	reconfigPathNameArray.add(String.format("fmc_xcvr_system_0|fmc_xcvr_bank_4%s_system_%d", c, i % 6));
	masterDriverPathNameArray.add(String.format("fmc_xcvr_system_0|fmc_xcvr_bank_4%s_system_%d", c, i % 6));
	defaultPmaPathNameArray.add(String.format("fmc_xcvr_system_0|fmc_xcvr_bank_4%s_system_%d", c, i % 6));
	}
setPortSelectd(bvController.radioButtonPort1.isSelected());
}

} // class SFmcb
