/*
 * Sets up the shared transceiver test base for the PCIe tab with sixteen GX channels, 128-bit data
 * and the PCIe FPGA image. It gives each channel one bank name that every path list shares.
 */
package com.intel.bts;

/**
* Contains methods for PCIe test.
*/
public class PCIe extends Xcvr {

    /**
    * The constructor.
    * @param bv The BtsView class object.
    */
    public PCIe(BtsView bv) {
        super(bv);
        // initialization
        tabName = BtsView.TabName.PCIE;
        fpgaImageType = ProgrammerApp.ImageType.PCIE;
        numOfChannel = 16;
        bitWidth = 128;

        for (int i = 0; i < numOfChannel; i++) {
            String c="k";
            // Channels 0 to 5 use bank k, 6 to 11 bank l and 12 to 15 bank m; the starting value k
            // covers the first range.
            if (5>=i) {
                c = "k";
            }else if ((6<=i)&&(11>=i)) {
                c = "l";
            }else if ((12<=i)&&(15>=i)){
                c = "m";
            }

            // i % 6 restarts the number in each bank; for example i = 13 gives c = m and 13 % 6 =
            // 1, so the name is bank_4m_1, and bank m only reaches bank_4m_3.
            dataGeneratorPathNameArray.add(String.format("bank_4%s_%d", c, i % 6));
            dataCheckerPathNameArray.add(String.format("bank_4%s_%d", c, i % 6));
            freqCounterPathNameArray.add(String.format("bank_4%s_%d", c, i % 6));
            loopbackContPathNameArray.add(String.format("bank_4%s_%d", c, i % 6));
            reconfigPathNameArray.add(String.format("bank_4%s_%d", c, i % 6));
            defaultPmaPathNameArray.add(String.format("bank_4%s_%d", c, i % 6));
            xcvrType.add("GX");
        }

        setPortSelectd(bvController.radioButtonPort1.isSelected());
    }

}
