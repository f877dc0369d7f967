/*
 * Detects which FPGA design is running and loads or links design images for the GUI.
 * getFpgaDesignType asks each FPGA for its design path and matches it against "/designs/" plus
 * each image name. readFpgaImageType instead reads four production-info words through a read-only
 * master and checks them against fixed IDs. If that read fails, it probes a "nios2" master at a
 * second address to recognise a BUP design. loadAllDesigns and loadDesign build paths as
 * "image/<chipVersion>/<imageName>", and loadDesign then links the loaded file to the first FPGA.
 * Failures are reported by replacing the text of the shared TextArea.
 */
package com.intel.bts;

import java.io.IOException;
import java.util.List;

import com.intel.bts.ProgrammerApp.ImageType;
import com.intel.bts.SysConService.AccessMode;
import com.intel.bts.SysConService.DeviceType;

import javafx.scene.control.TextArea;

/**
 * Design detection for the BTS
 */
public class DesignDetection {

    /** BTS main view class. */
    protected BtsView btsView;
    /**
     * Taken from the view at construction; all loads, links and master claims go through it.
     */
    private final ClientApp clientApp;

    /**
     * Every detection failure overwrites its whole text with setText, so only the latest message
     * is shown.
     */
    private TextArea textArea;
    /**
     * Base of the claimed master window and the address of the four-word production-info read.
     */
    private static final int PRODUCTION_INFO_ADDR = 0x0;
    /**
     * Used only to test whether a "nios2" master can be claimed at this address; nothing is read
     * from it.
     */
    private static final int PRODUCTION_INFO_BUP_ADDR = 0x20000000;
    
    /**
     * Default constructor.
     * @param bv A btsView instance.
     * @param ta A TextArea to print design detection information.
     */
    public DesignDetection(BtsView bv, TextArea ta) {
        this.btsView = bv;
        this.clientApp = bv.clientApp;
        this.textArea = ta;
    }
    
    /**
     * Load all FPGA designs
     */
    public void loadAllDesigns() {
        String fileName;
        // Every image type except UNKNOWN is loaded, BUP included; the loader's return value is
        // ignored here.
        for (ImageType imagetype : ImageType.values()) {
            if (!imagetype.equals(ImageType.UNKNOWN)) {
                // For chip version "v" and image name "n" this gives "image/v/n".
                fileName = String.format("image/%s/%s", btsView.chipVersion, imagetype.getImageName());
                DesignLoader designloader = new DesignLoader(clientApp, fileName);
                designloader.loadDesign();
            }
        }
    }
    
    /**
     * Get the FPGA design type.
     * @return The design type.
     */
    public ImageType getFpgaDesignType() {
        // Called before the board info is read, so the FPGA list below is taken after the refresh.
        clientApp.refreshConnections();
        List<DeviceInfo> fpgaInfoArray;
        String designPathName;
        fpgaInfoArray = clientApp.getMainBoardInfo().getFpgaInfoArray();
        for (DeviceInfo deviceInfo : fpgaInfoArray) {
            DeviceGetDesign design = new DeviceGetDesign(clientApp);
            // A fresh query object is used for each FPGA, keyed by that device's service path.
            designPathName = design.getDesignName(deviceInfo.getServicePath());

            // An empty design name means nothing matches, so the next FPGA is tried.
            if (!designPathName.isEmpty()) {
                for (ImageType imagetype : ImageType.values()) {
                    // The match must be exact; the first FPGA with a matching path and the first
                    // matching enum constant decide the result.
                    if (designPathName.equals(String.format("/designs/%s", imagetype.getImageName()))) {
                        return imagetype;
                    }
                }
            }
        }
        // Reached when no FPGA reports a matching design, including when the FPGA list is empty.
        textArea.setText("This FPGA design image is incompatible with this BTS GUI.\r\n"
                + "Please select compatible FPGA design from Configure option in the menu bar.\r\n");
        AppMain.myLogger.severe("This FPGA design image is incompatible with this BTS GUI.\r\n");
        return ImageType.UNKNOWN;
    }
    
    /**
     * Read the FPGA design type by reading the design's production_info register.
     * @return The design type.
     */
    public ImageType readFpgaImageType() {
        MasterService productInfoService = null;
        MasterService nios2Service;
        int productInfo_prodId, productInfo_boardId, productInfo_sofId, productInfo_versionId;
        int[] productionInfoArray;
        try {
            // Claim the FPGA master holding the production info registers
            AppMain.myLogger.info("Claim FPGA master service to read design type.");
            // Claims a 16-wide read-only window at address 0; an IOException here or in the read
            // below goes to the BUP fallback.
            productInfoService = new MasterService(clientApp, DeviceType.FPGA, btsView.fpgaIndex, "master", PRODUCTION_INFO_ADDR, 16, AccessMode.READONLY);
            // read the data : Read all of the 4 located info (Prod ID, Board ID, SOF ID, Version ID) as a group, multiple read
            productionInfoArray = productInfoService.masterReadWords(PRODUCTION_INFO_ADDR, 4);
            // Closed straight after the read, before any check, so every return path below leaves
            // no service open.
            productInfoService.closeService();

            // Word order follows the grouped read: 0 product ID, 1 board ID, 2 SOF ID, 3 version
            // ID.
            productInfo_prodId = productionInfoArray[0];
            productInfo_boardId = productionInfoArray[1];
            productInfo_sofId = productionInfoArray[2];
            productInfo_versionId = productionInfoArray[3];

            // Check whether the product is the expected one
            if (productInfo_prodId != 0xADB4) {
                // %08x prints the value as eight zero-padded hex digits, to match the expected
                // value in the message.
                textArea.setText(String.format("The production ID 0x%08x of this SOF is not matched with this BTS GUI." +
                        " Expected production ID is 0x0000ADB4.", productInfo_prodId));
                // A product ID mismatch stops detection before the board ID is checked.
                return ImageType.UNKNOWN;
            }

            // Check whether the board ID is the expected one
            if (productInfo_boardId != 0x53415358) {
                // Checked only after the product ID has matched.
                textArea.setText(String.format("The board ID 0x%08x of this SOF is not matched with this BTS GUI." +
                        " Expected board ID is 0x53415358.", productInfo_boardId));
                return ImageType.UNKNOWN;
            }

            // Return the image type matched with detected SOF ID
            switch(productInfo_sofId) {
                // Each fixed SOF ID maps to exactly one image type; any other value falls to the
                // default branch.
                case 0x50434945:
                    return ImageType.PCIE;
                case 0x44445233:
                    return ImageType.DDR3;
                case 0x44445234:
                    return ImageType.DDR4;
                case 0x51445234:
                    return ImageType.QDR4;
                case 0x524C4452:
                    return ImageType.RLDR;
                case 0x464D4341:
                    return ImageType.FMCA;
                case 0x464D4342:
                    return ImageType.FMCB;
                case 0x4750494F:
                    return ImageType.CONFIG;
                case 0x58435633:
                    return ImageType.QSFP_SFP;
                case 0x58435652:
                    return ImageType.MXP;
                default:
                    // An unrecognised SOF ID is shown in hex so the user can see what the design
                    // reported.
                    textArea.setText(String.format("This FPGA design image is incompatible with this BTS GUI.\r\n" +
                            "The SOF ID read from this sof is 0x%08x." +
                            "Please select compatible FPGA design from Configure option in the menu bar.\r\n", productInfo_sofId));
                    return ImageType.UNKNOWN;
            }
        } catch (IOException ex) {
            // The service is non-null only when the claim succeeded and the read failed, so it is
            // closed here; it is null when the claim itself threw.
            if (null != productInfoService)
                productInfoService.closeService();
            // Read BUP production info
            try {
                // BUP is recognised only by this claim succeeding; a second IOException means
                // neither layout could be reached.
                nios2Service = new MasterService(clientApp, DeviceType.FPGA, btsView.fpgaIndex, "nios2", PRODUCTION_INFO_BUP_ADDR, 16, AccessMode.READONLY);
                textArea.setText("BUP design detected.");
                nios2Service.closeService();
                return ImageType.BUP;
            } catch (IOException ex1) {
                // Both exceptions are logged, the master read failure first and then the BUP probe
                // failure.
                textArea.setText("Failed to read production information from this SOF in the FPGA.\r\n" +
                        "Please select compatible FPGA design from Configure option in the menu bar.\r\n" +
                        "If you still meet this issue, please try to restart the BTS GUI.");
                AppMain.myLogger.severe("This FPGA design image is incompatible with this BTS GUI.");
                AppMain.myLogger.severe(ex.toString());
                AppMain.myLogger.severe(ex1.toString());
                return ImageType.UNKNOWN;
            }
        }
    }
    
    /**
     * Load an FPGA design.
     * @param imagetype The image type to load.
     * @return Load succeed or not.
     */
    public boolean loadDesign(ImageType imagetype) {
        String fileName;
        
        // UNKNOWN and BUP load nothing and report success, so callers do not treat them as a
        // failed load.
        if (imagetype.equals(ImageType.UNKNOWN) || imagetype.equals(ImageType.BUP)) {
            return true;
        }
        
        fileName = String.format("image/%s/%s", btsView.chipVersion, imagetype.getImageName());
        DesignLoader designloader = new DesignLoader(clientApp, fileName);
        // fileName is replaced by the value the loader returns, and that value is what gets
        // linked.
        fileName = designloader.loadDesign();
        
        // Always links to the first FPGA; an empty FPGA list makes get(0) throw
        // IndexOutOfBoundsException.
        DesignLink designLink = new DesignLink(clientApp, fileName, clientApp.getMainBoardInfo().getFpgaInfoArray().get(0).getServicePath());
        return designLink.linkDesign();
    }
    
}
