/*
 * Provides a JavaFX window for viewing and editing per-channel transceiver PMA settings, mostly
 * through 8-bit register reads and writes on each channel's reconfiguration service. The
 * constructor loads the FXML layout and links the controller back to this stage; init then builds
 * one PmaData per channel, fills them from the hardware with readPmaReg, and shows the window.
 * PmaData converts between raw register bit fields and the signed or packed numbers the controller
 * works with, and writePmaReg puts them back by read-modify-write so that unrelated bits survive.
 * The static DFEAUTOMODE flag decides whether AC, EQ and VGA come from the adaptation readout path
 * or from fixed register bytes, and whether they are written at all. Background training is off
 * from init until the window hides.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class PmaSetting extends Stage {

    /**
     * Taken from the transceiver once in the constructor; it sizes pmaData and bounds every
     * per-channel loop.
     */
    public final int numOfChannel;
    private Xcvr xcvr;
    private PmaSettingController psController;
    public Parent root;
    private static final Logger myLogger = MyLogger.getInstance(false);
    /**
     * One entry per channel, indexed like the reconfiguration and loopback service lists; null
     * until init runs.
     */
    public PmaData[] pmaData;
    private static final int vodOffset = 0x424;
    private static final int preTap1stOffset = 0x41C;
    private static final int preTap2ndOffset = 0x420;
    private static final int postTap1stOffset = 0x414;
    private static final int postTap2ndOffset = 0x418;
    private static final int dcOffset = 0x468;
    /**
     * htAcOffset, dcOffset and htVgaOffset2 all name byte 0x468: AC sits in bits 4–7 and the low
     * VGA bits in bits 0–3 of that same byte.
     */
    private static final int htAcOffset = dcOffset;
    private static final int eqOffset = 0x59C;
    private static final int htEqOffset2 = 0x470;
    private static final int htEqOffset1 = 0x478;
    private static final int vgaOffset = 0x580;
    private static final int htVgaOffset1 = 0x47C;
    private static final int htVgaOffset2 = 0x468;
    private static final int preCdrSLpbkOffset = 0x20;
    private static final int postCdrSLpbkOffset = 0x21;
    /**
     * getAdapValue uses these three offsets together: two selector bytes, then one value byte.
     */
    private static final int adapMuxSelOffset = 0x5C4;
    private static final int adapStatSelOffset = 0x524;
    private static final int adapValueOffset = 0x5F8;
    
    /**
     * Only AC, DFETAP1, EQ and VGA have selector codes in doSelectAdapStat; any other name selects
     * code 0.
     */
    public static enum PMARegName {VOD, PRE_TAP1, PRE_TAP2, POST_TAP1,
        POST_TAP2, AC, DC, EQ, VGA, PRE_CDR_S_LPBK, POST_CDR_S_LPBK, DFETAP1};
    
    /**
     * Static, so the choice is shared by every PmaSetting; readPmaReg and writePmaReg each test it
     * per channel.
     */
    public static boolean DFEAUTOMODE = true;

    /**
     * Scratch values reused across channels in readPmaReg; after it runs they hold the last
     * channel's readings.
     */
    private int vodVal;
    private int preTap1Val;
    private int preTap2Val;
    private int postTap1Val;
    private int postTap2Val;
    private int dcVal;
    private int acVal;
    private int eqVal;
    private int vgaVal;

    /**
     * If loading the FXML fails, the exception is only logged, and root and psController stay
     * null.
     */
    public PmaSetting(Xcvr aXcvr) {
        xcvr = aXcvr;
        numOfChannel = xcvr.getNumOfChannel();

        FXMLLoader loader = new FXMLLoader(getClass().getResource("PmaSetting.fxml"));
        try {
            root = loader.load();
            psController = loader.getController();
            // The controller gets a back reference and the channel count before init calls
            // psController.init.
            psController.pmaSetting = this;
            psController.numOfChannel = numOfChannel;
        } catch (Exception e) {
            myLogger.severe(e.toString());
        }
    }

    public void init() {
        // pmaData must exist before readPmaReg fills it; each new entry starts with every number
        // zero and loopback false.
        pmaData = new PmaData[numOfChannel];
        for (int c = 0; c < pmaData.length; c++) {
            pmaData[c] = new PmaData();
        }
        // Init Controller
        psController.init();
        // Disable background training
        xcvr.disableBackgroundTraining();
        // Read last setting
        readPmaReg();
        // Update readings to UI indicator
        psController.applyValue();
        // disable apply button
        psController.btnApply.setDisable(true);
        // show Window
        Scene scene = new Scene(root);
        setOnHiding((WindowEvent event) -> {
            // enable background training
            xcvr.enableBackgroundTraining();
            myLogger.info("Enable background training");
        });
        setResizable(false);
        setTitle("PMA Setting");
        setScene(scene);
        getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
        // JavaFX requires initStyle before the stage is first shown, which show() on the next line
        // does.
        initStyle(StageStyle.UNDECORATED);
        show();
    }

    /**
     * For every channel, reads byte 0x46C and writes it back with only bit 3 cleared; a failed
     * channel is logged and the loop moves on.
     */
    private void setFourStage(){
        for (int c = 0; c < numOfChannel; c++) {
            try {
                int stageMode = xcvr.getReconfigServiceArray().get(c).slaveRead8(0x46C);
                xcvr.getReconfigServiceArray().get(c).slaveWrite8(0x46C, stageMode & (~0x08));
            } catch (IOException ex) {
                myLogger.severe(ex.toString());
            }
        }
    }
    /**
     * For each channel, VOD and the first pre- and post-taps are always decoded from register
     * bits. AC, EQ and VGA are either plain adapted numbers stored with saveAc, saveEq and saveVga
     * in auto mode, or raw bytes decoded by the save...Reg methods. An IOException stops that
     * channel partway, and its PmaData keeps earlier values for fields not yet saved.
     */
    private void readPmaReg() {
        for (int c = 0; c < numOfChannel; c++) {
            try {
                // read reg value
                vodVal = xcvr.getReconfigServiceArray().get(c).slaveRead8(vodOffset);
                preTap1Val = xcvr.getReconfigServiceArray().get(c).slaveRead8(preTap1stOffset);
                postTap1Val = xcvr.getReconfigServiceArray().get(c).slaveRead8(postTap1stOffset);
                if (DFEAUTOMODE) {
                    acVal = getAdapValue(c, PMARegName.AC);
                    eqVal = getAdapValue(c, PMARegName.EQ);
                    vgaVal = getAdapValue(c, PMARegName.VGA);
                } else {
                    acVal = xcvr.getReconfigServiceArray().get(c).slaveRead8(htAcOffset);
                    // EQ spans two bytes: htEqOffset1 becomes bits 8–15 and htEqOffset2 bits 0–7,
                    // then saveEqReg keeps bit 15 and bits 0–4.
                    eqVal = (xcvr.getReconfigServiceArray().get(c).slaveRead8(htEqOffset1))<<8;
                    eqVal |= xcvr.getReconfigServiceArray().get(c).slaveRead8(htEqOffset2);
                    // VGA uses the same two-byte packing; saveVgaReg then keeps bit 8 and bits
                    // 0–3.
                    vgaVal = (xcvr.getReconfigServiceArray().get(c).slaveRead8(htVgaOffset1))<<8;
                    vgaVal |= xcvr.getReconfigServiceArray().get(c).slaveRead8(htVgaOffset2);
                }

                // Any nonzero 32-bit word at loopback offset 0 counts as loopback on.
                pmaData[c].setLoopback(xcvr.getLoopbackContServiceArray().get(c).slaveRead32(0x0000) == 0 ? false : true);
                pmaData[c].saveVodReg(vodVal);
                pmaData[c].savePreTab1Reg(preTap1Val);
                pmaData[c].savePostTap1Reg(postTap1Val);
                if (!DFEAUTOMODE) {
                    pmaData[c].saveAcReg(acVal);
                    pmaData[c].saveEqReg(eqVal);
                    pmaData[c].saveVgaReg(vgaVal);
                } else {
                    pmaData[c].saveAc(acVal);
                    pmaData[c].saveEq(eqVal);
                    pmaData[c].saveVga(vgaVal);
                }
            } catch (IOException ex) {
                myLogger.severe(ex.toString());
            }
        }
    }

    /**
     * Each field is written by read-modify-write: the channel's current byte is read, the field's
     * bits are cleared, and the encoded value is ORed in. AC, EQ and VGA are written only when
     * DFEAUTOMODE is false; in auto mode those fields hold adapted numbers, not register
     * encodings, and are left unwritten. An IOException abandons the rest of that channel,
     * loopback included, and the next channel is tried.
     */
    public void writePmaReg() {
        for (int c = 0; c < numOfChannel; c++) {
            try {
                // write to register, keeping the other bits this channel's register holds now
                xcvr.getReconfigServiceArray().get(c).slaveWrite8(vodOffset, (xcvr.getReconfigServiceArray().get(c).slaveRead8(vodOffset) & (~0x1F)) | pmaData[c].getVodReg());
                // Example: a preTap1 of -3 encodes as 0x23, which replaces the low 6 bits of the
                // byte.
                xcvr.getReconfigServiceArray().get(c).slaveWrite8(preTap1stOffset, (xcvr.getReconfigServiceArray().get(c).slaveRead8(preTap1stOffset) & (~0x3F)) | pmaData[c].getPreTab1Reg());
                // Post-tap 1 fills the low 7 bits: magnitude in bits 0–4 and sign in bit 6.
                xcvr.getReconfigServiceArray().get(c).slaveWrite8(postTap1stOffset, (xcvr.getReconfigServiceArray().get(c).slaveRead8(postTap1stOffset) & (~0x7F)) | pmaData[c].getPostTap1Reg());
                if (!DFEAUTOMODE) {
                    // Example: ac 11 becomes 0xB0 in the top nibble, and the low nibble, shared
                    // with VGA, is kept.
                    xcvr.getReconfigServiceArray().get(c).slaveWrite8(htAcOffset, (xcvr.getReconfigServiceArray().get(c).slaveRead8(htAcOffset) & (~0xF0)) | pmaData[c].getAcReg());
                    xcvr.getReconfigServiceArray().get(c).slaveWrite8(htEqOffset1, (xcvr.getReconfigServiceArray().get(c).slaveRead8(htEqOffset1) & (~0x80)) | (pmaData[c].getEqReg()>>8));
                    xcvr.getReconfigServiceArray().get(c).slaveWrite8(htEqOffset2, (xcvr.getReconfigServiceArray().get(c).slaveRead8(htEqOffset2) & (~0x1F)) | pmaData[c].getEqReg());
                    // getVgaReg sets nothing above the low byte except bit 8, so >> 8 lands it in
                    // bit 0. The low VGA byte is read after the AC write, so it keeps the new AC.
                    xcvr.getReconfigServiceArray().get(c).slaveWrite8(htVgaOffset1, (xcvr.getReconfigServiceArray().get(c).slaveRead8(htVgaOffset1) & (~0x01)) | (pmaData[c].getVgaReg()>>8));
                    xcvr.getReconfigServiceArray().get(c).slaveWrite8(htVgaOffset2, (xcvr.getReconfigServiceArray().get(c).slaveRead8(htVgaOffset2) & (~0x0F)) | pmaData[c].getVgaReg());
                }
                
                // Loopback is written as exactly 0 or 1.
                xcvr.getLoopbackContServiceArray().get(c).slaveWrite32(0x0, pmaData[c].getLoopback() == false ? 0 : 1);
            } catch (IOException ex) {
                myLogger.severe(ex.toString());
            }
        }
    }
    
    /**
     * Clears bits 1–4 of the mux select byte and sets them from 0x16, keeping bits 0 and 5–7;
     * errors are logged, not thrown.
     */
    private void doSelectAdapMux(int channel) {
        try {
            int tmp = xcvr.getReconfigServiceArray().get(channel).slaveRead8(adapMuxSelOffset);
            tmp&=0xE1;
            tmp|=0x16;
            xcvr.getReconfigServiceArray().get(channel).slaveWrite8(adapMuxSelOffset,tmp);
        } catch (Exception ex) {
            myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Writes the selector code for the name into the low 6 bits and keeps bits 6–7.
     */
    private void doSelectAdapStat(int channel, PMARegName name) {
        int data = 0;
        
        switch(name) {
            case AC:
                data = 0x03;
                break;
            case DFETAP1:
                data = 0x07;
                break;
            case EQ:
                data = 0x04;
                break;
            case VGA:
                data = 0x05;
                break;
        }
        
        try {
            int tmp = xcvr.getReconfigServiceArray().get(channel).slaveRead8(adapStatSelOffset);
            tmp&=0xC0;
            tmp|=data;
            xcvr.getReconfigServiceArray().get(channel).slaveWrite8(adapStatSelOffset, tmp);
        } catch (Exception ex) {
            myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Masks the value byte per name. Example for AC: 0x5A & 0x78 = 0x58, shifted right by 3 gives
     * 11, so AC ranges 0–15. If the read fails, data stays 0 and the result is 0 for every name.
     */
    private int doReadAdapValue (int channel, PMARegName name) {
        int data = 0;
        try {
            data = xcvr.getReconfigServiceArray().get(channel).slaveRead8(adapValueOffset);
        } catch (Exception ex) {
            myLogger.severe(ex.toString());
        }
        
        switch(name) {
            case AC:
                data&=0x78;
                data>>=3;
                break;
            case DFETAP1:
                // Bit 6 is a sign flag over a 6-bit magnitude: 0x45 gives -5 and 0x05 gives 5.
                if( (data&0x40)==0 ) {
                    data&=0x3f;
                } else {
                    data&=0x3f;
                    data*=-1;
                }
                break;
            case EQ:
                // EQ is 0–63 here and is not clamped to 47 the way saveEqReg clamps register
                // values.
                data&=0x3f;
                break;
            case VGA:
                data&=0x1f;
                break;
        }
        
        return data;
    }
    
    /**
     * Both selector writes are redone on every call, mux first and then status, before the value
     * byte is read. Failures in them are only logged, so the read still happens.
     */
    private int getAdapValue(int channel, PMARegName name) {
        doSelectAdapMux(channel);
        doSelectAdapStat(channel, name);
        return doReadAdapValue(channel, name);
    }
    
    /**
     * Inner class holding one channel's settings. For each setting, the ...Reg methods convert
     * between raw register bits and the stored number, while the plain getters and savers store
     * and return that number unchanged and unchecked.
     */
    public class PmaData {
        private int vod, preTap1, preTap2, postTap1, postTap2, dc, ac, eq, vga;
        private int preCdrSLpbk;
        private int postCdrSLpbk;
        private boolean loopback;

        // vod
        public int getVodReg() {
            return vod;
        }
        public void saveVodReg(int v) {
            vod = v&0x1F;
        }
        /**
         * Returns the same number as getVodReg; saveVod below stores without the 5-bit mask that
         * saveVodReg applies.
         */
        public Integer getVod() {
            return vod;
        }
        public void saveVod(Integer v) {
            vod = v;
        }

        // pre_tab1
        public int getPreTab1Reg() {
            // minus value
            if (preTap1 > 0) {
                return preTap1;
            } else {
                // Zero and negatives take this branch: -3 becomes 3 | 0x20 = 0x23, and 0 becomes
                // 0x20.
                return (Math.abs(preTap1) | 0x20);
            }
        }
        /**
         * Decodes bits 0–4 as magnitude and bit 5 as sign, ignoring higher bits, so 0x23 reads as
         * -3 and 0x20 as 0.
         */
        public void savePreTab1Reg(int p) {
            // positive value
            if ((p & 0x20) == 0) {
                preTap1 = p & 0x1F;
            } else {
                preTap1 = -1 * (p & 0x1F);
            }
        }
        public Integer getPreTab1() {
            return preTap1;
        }
        public void savePreTab1(Integer p) {
            preTap1 = p;
        }

        // pre_tab2
        public int getPreTab2Reg() {
            // minus value
            if (preTap2 > 0) {
                return preTap2;
            } else {
                // Same sign-magnitude scheme with bit 4 as the sign, so 0 encodes as 0x10.
                return (Math.abs(preTap2) | 0x10);
            }
        }
        /**
         * Magnitude comes from bits 0–2 and the sign from bit 4.
         */
        public void savePreTab2Reg(int p) {
            if ((p & 0x10) == 0) {
                preTap2 = p & 0x07;
            } else {
                preTap2 = -1 * (p & 0x07);
            }
        }
        public Integer getPreTab2() {
            return preTap2;
        }
        public void savePreTab2(Integer p) {
            preTap2 = p;
        }

        // post_tab1
        public int getPostTap1Reg() {
            if (postTap1 > 0) {
                return postTap1;
            } else {
                // Sign is bit 6 here: -7 becomes 0x47 and 0 becomes 0x40.
                return (Math.abs(postTap1) | 0x40);
            }
        }
        /**
         * Magnitude comes from bits 0–4 and the sign from bit 6; bit 5 is ignored on read.
         */
        public void savePostTap1Reg(int p) {
            if ((p & 0x40) == 0) {
                postTap1 = p & 0x1F;
            } else {
                postTap1 = -1 * (p & 0x1F);
            }
        }
        public Integer getPostTap1() {
            return postTap1;
        }
        public void savePostTap1(Integer p) {
            postTap1 = p;
        }

        // post_tab2
        public int getPostTap2Reg() {
            if (postTap2 > 0) {
                return postTap2;
            } else {
                // Sign is bit 5; savePostTap2Reg reads the magnitude back from bits 0–3.
                return (Math.abs(postTap2) | 0x20);
            }
        }
        public void savePostTap2Reg(int p) {
            if ((p & 0x20) == 0) {
                postTap2 = p & 0x0F;
            } else {
                postTap2 = -1 * (p & 0x0F);
            }
        }
        public Integer getPostTap2() {
            return postTap2;
        }
        public void savePostTap2(Integer p) {
            postTap2 = p;
        }

        // ctle
        public int getEqReg() {
            // bit 5 of eq goes back to bit 15 of the register value
            int rt = ((eq >> 5) & 0x1) << 15;
            return rt | (eq & 0x1F);
        }
        /**
         * Example: 0x8013 gives 32 | 19 = 51, which is clamped to 47; 0x0013 gives 19.
         */
        public void saveEqReg(int e) {
            eq = (e >> 15) & 0x1;
            eq <<= 5;
            eq |= e & 0x1F;
            eq = eq > 47 ? 47 : eq;
        }
        public Integer getEq() {
            return eq;
        }
        public void saveEq(Integer e) {
            eq = e;
        }

        // dc_gain
        public int getDcReg() {
            // Maps levels 0–4 to fixed 12-bit patterns; any other level yields 0x000.
            switch (this.dc) {
                case 0:
                    return 0x000;
                case 1:
                    return 0xE00;
                case 2:
                    return 0xFC0;
                case 3:
                    return 0xFF8;
                case 4:
                    return 0xFFF;
            }
            return 0x000;
        }
        /**
         * Only the low 12 bits are compared, and a pattern other than the five listed reads as
         * level 0.
         */
        public void saveDcReg(int d) {
            switch (d & 0x0FFF) {
                case 0x000:
                    this.dc = 0;
                    break;
                case 0xE00:
                    this.dc = 1;
                    break;
                case 0xFC0:
                    this.dc = 2;
                    break;
                case 0xFF8:
                    this.dc = 3;
                    break;
                case 0xFFF:
                    this.dc = 4;
                    break;
                default:
                    this.dc = 0;
            }
        }
        public Integer getDc() {
            return dc;
        }
        public void saveDc(Integer d) {
            dc = d;
        }

        // ac_gain
        public int getAcReg() {
            // No masking: ac is shifted up 4 bits exactly as stored.
            return ac << 4;
        }
        public void saveAcReg(int a) {
            // Example: 0xB7 gives 11, and bits 0–3 are dropped.
            ac = (a >> 4) & 0x0F;
        }
        public int getAc() {
            return ac;
        }
        public void saveAc(int a) {
            ac = a;
        }

        // VGA
        public int getVgaReg() {
            // Example: vga 21 (binary 10101) gives 0x100 | 0x5 = 0x105.
            return (((vga >> 4) & 0x1) << 8) | (vga & 0x0F);
        }
        /**
         * Inverse of getVgaReg: bit 8 becomes bit 4 and bits 0–3 are kept, so 0x105 gives 21.
         */
        public void saveVgaReg(int v) {
            vga = ((v >> 8) & 0x1) << 4;
            vga |= v & 0x0F;
        }
        public Integer getVga() {
            return vga;
        }
        public void saveVga(Integer v) {
            vga = v;
        }

        /**
         * Read from and written to the loopback controller as a 0 or 1 word.
         */
        public boolean getLoopback() {
            return loopback;
        }
        public void setLoopback(boolean aLoopback) {
            loopback = aLoopback;
        }
    }
}
