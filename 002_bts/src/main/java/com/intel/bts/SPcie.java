/*
 * Configures eight 64-bit channels on the PCIE tab. Channel i uses pcie_system_0|test_i in each of
 * the seven per-channel path lists, so every function of a channel resolves to the same test
 * subsystem.
 */
package com.intel.bts;

public class SPcie extends Xcvr
{

public SPcie(BtsView bv)
{
super(bv);
tabName = BtsView.TabName.PCIE;
fpgaImageType = ProgrammerApp.ImageType.SVID;
numOfChannel = 8;
bitWidth = 64;
for (int i = 0; i < numOfChannel; i++)
	{
	dataGeneratorPathNameArray.add(String.format("pcie_system_0|test_%d", i));
	dataCheckerPathNameArray.add(String.format("pcie_system_0|test_%d", i));
	freqCounterPathNameArray.add(String.format("pcie_system_0|test_%d", i));
	loopbackContPathNameArray.add(String.format("pcie_system_0|test_%d", i));
	reconfigPathNameArray.add(String.format("pcie_system_0|test_%d", i));
	masterDriverPathNameArray.add(String.format("pcie_system_0|test_%d", i));
	defaultPmaPathNameArray.add(String.format("pcie_system_0|test_%d", i));
	}
// Port state is read once, from the first port radio button, when the module is built.
setPortSelectd(bvController.radioButtonPort1.isSelected());
}

} // class SPcie
