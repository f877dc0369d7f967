/*
 * Loads images onto the board's MAX or FPGA device through Programmer. getBoardIndexInfo() must
 * run first to fill the cable index and device index lists from the client app. Both programming
 * methods build a path under image/<chip>/ from an ImageType, open a file chooser when the type
 * has no file name, and pick the device at devIdx from the list that matches the type.
 * getMessage() reads output from the first FPGA through CommandShell.
 */
package com.intel.bts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

public class ProgrammerApp {

    private final BtsView btsView;

    private final ProgrammerCallback callback;
    
    public ClientApp clientApp;

    private String fileName = ""; // to keep the selected file

    int cableIndex;
    /**
     * Position in the index lists of the device to program; 0 picks the first one.
     */
    int devIdx = 0;
    ArrayList<Integer> fpgaIndexList;
    ArrayList<Integer> maxIndexList;

    private final ExecutorService executor = Executors.newFixedThreadPool(10); //Creates a thread pool that reuses a fixed number of threads

    public ProgrammerApp(BtsView btsView, ProgrammerCallback callback) {
        this.btsView = btsView;
        clientApp = btsView.clientApp;
        this.callback = callback;
    }

    public void getBoardIndexInfo() {
        cableIndex = clientApp.getCableIndex();
        fpgaIndexList = clientApp.getFpgaIndexList();
        maxIndexList = clientApp.getMaxIndexList();
    }

    /**
     * Returns the Programmer's result. It returns false when the user cancels the chooser, which
     * shows no warning, or when no device of the needed kind is listed, which does. The callback
     * and auto flag pass straight to Programmer.
     */
    public boolean startProgramming(ImageType imgType, boolean auto) {
        // Example: chipVersion "PRD-1" with DDR4 gives "image/PRD/bts_ddr4.sof"; any other version
        // is used unchanged as the folder name.
        String chip = (btsView.chipVersion.equals("PRD-1")) ? "PRD" : btsView.chipVersion;
        fileName = String.format("image/%s/%s", chip, imgType.getImageName());

        // Only UNKNOWN has an empty name. The chooser then opens in the chip folder, and a chosen
        // file replaces the path with its absolute path.
        if (imgType.getImageName().isEmpty()) {

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select New Programming File");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All files", "*.*"),
                    new FileChooser.ExtensionFilter("SRAM object file", "*.sof"),
                    new FileChooser.ExtensionFilter("Programmer Object Files", "*.pof"));
            fileChooser.setInitialDirectory(new File(String.format("image/%s", chip)));
            File file = fileChooser.showOpenDialog(null);
            if (file != null) {
                fileName = file.getAbsolutePath();
            } else {
                fileName = "";
            }
        }

        if (!fileName.isEmpty()) {
            Programmer programmer = null;
            // MAX images go to a device from maxIndexList; every other type goes to one from
            // fpgaIndexList.
            if (imgType == ImageType.MAX) {
                if (0 != maxIndexList.size()) {
                    programmer =  new Programmer(cableIndex, maxIndexList.get(devIdx).intValue(), fileName, callback, 0, auto);
                    return programmer.getProgramResult();
                }
            } else {
                if (0 != fpgaIndexList.size()) {
                    programmer = new Programmer(cableIndex, fpgaIndexList.get(devIdx).intValue(), fileName, callback, 0, auto);
                    return programmer.getProgramResult();
                }
            }
            // Reached only when a file was chosen but the matching index list is empty.
            MsgBox.warnDialog("Warning", "Failed to get this device. Please make sure system console is closed. Close this GUI and check the board connection.");
        }
        return false; 
    }

    /**
     * Same flow as startProgramming, but the Programmer is built without the callback and auto
     * flag.
     */
    public boolean startBackstageProgramming(ImageType imgType) {
        boolean isMax = (imgType == ImageType.MAX);
        String chip = (btsView.chipVersion.equals("PRD-1")) ? "PRD" : btsView.chipVersion;
        fileName = String.format("image/%s/%s", chip, imgType.getImageName());

        // With an empty image name the formatted path ends at the slash, for example "image/PRD/",
        // and that is how UNKNOWN is recognised here.
        if (fileName.equals(String.format("image/%s/", chip))) { // when imgType is UNKNOWN
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select New Programming File");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All files", "*.*"),
                    new FileChooser.ExtensionFilter("SRAM object file", "*.sof"),
                    new FileChooser.ExtensionFilter("Programmer Object Files", "*.pof"));
            fileChooser.setInitialDirectory(new File(String.format("image/%s", chip)));
            File file = fileChooser.showOpenDialog(null);
            if (file != null) {
                fileName = file.getAbsolutePath();
            } else {
                fileName = "";
            }
        }

        if (!fileName.isEmpty()) {
            Programmer programmer = null;
            if (isMax) {
                if (0 != maxIndexList.size()) {
                    programmer =  new Programmer(cableIndex, maxIndexList.get(devIdx).intValue(), fileName);
                    return programmer.getProgramResult();
                }
            } else {
                if (0 != fpgaIndexList.size()) {
                    programmer = new Programmer(cableIndex, fpgaIndexList.get(devIdx).intValue(), fileName);
                    return programmer.getProgramResult();
                }
            }
            MsgBox.warnDialog("Warning", "Failed to get this device. Please make sure system console is closed. Close this GUI and check the board connection.");
        }
        return false; 
    }

    /**
     * Each constant gives its file relative to image/<chip>/. CFI and EPCQ point into subfolders,
     * and MAX uses a .pof. UNKNOWN's empty name makes both programming methods open the file
     * chooser.
     */
    public enum ImageType {
        CONFIG("bts_config.sof"),
        PCIE("bts_pcie.sof"),
        FMCA("bts_fmca.sof"),
        FMCB("bts_fmcb.sof"),
        DDR3("bts_ddr3.sof"),
        DDR4("bts_ddr4.sof"),
        RLDR("bts_rldr.sof"),
        QDR4("bts_qdr4.sof"),
        MXP("bts_mxp.sof"),
        QSFP_SFP("bts_qsfp_sfp.sof"),
        BUP("bts_bup.sof"),
        DISP("bts_disp.sof"),
        DUMMY("dummy.sof"),
        MAX("max5.pof"),
        CFI("cfi/fpp_config.cdf"),
        EPCQ("epcq/as_config.cdf"),
        UNKNOWN("");

        private final String imageName;

        ImageType(String imageName) {
            this.imageName = imageName;
        }

        public String getImageName() {
            return imageName;
        }
    }

    /**
     * Always queries the first FPGA, whatever devIdx is. An IOException is logged and falls
     * through to the warning; both failure paths return null.
     */
    public String getMessage() {
        try {
            CommandShell cmdShell = new CommandShell();
            if (0 != fpgaIndexList.size()
                    ) {
                try {
                    return cmdShell.getBupPrint(cableIndex, fpgaIndexList.get(0).intValue());
                } catch (IOException ex) {
                    Logger.getLogger(ProgrammerApp.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            MsgBox.warnDialog("Warning", "Failed to get this device. Please make sure system console is closed. Close this GUI and check the board connection.");
            return null;
        } catch (InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
            return null;
        }
    }
}
