/*
 * Sets up the transceiver tab for this board with 24 channels of 128-bit width and builds one path
 * name per channel. The same name goes into all six path lists and the type into xcvrType, so
 * every list is indexed by channel. The port is then chosen from the Port 1 radio button.
 */
package com.intel.bts;

public class FMCB extends Xcvr {

    public FMCB(BtsView bv) {
        super(bv);
        this.tabName = BtsView.TabName.FMCB;
        this.fpgaImageType = ProgrammerApp.ImageType.FMCB;
        numOfChannel = 24;
        bitWidth = 128;
        String dataType = "";
        String key = "";

        // Within each group of six, positions 2 and 5 are GX and the rest are GXT2 below channel
        // 12 and GXT from 12 on; the group picks k to n, so channel 8 gives "gx_1l_2" and channel
        // 13 gives "gxt_1m_1".
        for(int i=0; i<numOfChannel; i++) {
            if((i%6==2) || (i%6==5)) {
                dataType = "GX";
            } else if (i<12) {
                dataType = "GXT2";
            } else
                dataType = "GXT";
                
            switch (i/6) {
                case 0: 
                    key = "k"; break;
                case 1: 
                    key = "l"; break;
                case 2: 
                    key = "m"; break;
                case 3: 
                    key = "n"; break;
            }
            dataGeneratorPathNameArray.add(String.format("%s_1%s_%d", dataType.toLowerCase(), key, (i%6)));
            dataCheckerPathNameArray.add(String.format("%s_1%s_%d", dataType.toLowerCase(), key, (i%6)));
            freqCounterPathNameArray.add(String.format("%s_1%s_%d", dataType.toLowerCase(), key, (i%6)));
            loopbackContPathNameArray.add(String.format("%s_1%s_%d", dataType.toLowerCase(), key, (i%6)));
            reconfigPathNameArray.add(String.format("%s_1%s_%d", dataType.toLowerCase(), key, (i%6)));
            defaultPmaPathNameArray.add(String.format("%s_1%s_%d", dataType.toLowerCase(), key, (i%6)));
            xcvrType.add(dataType);
        }

        setPortSelectd(bvController.radioButtonPort1.isSelected());


    }

   
}
