/*
 * Starts the JavaFX application. main parses the command-line options into the static mode and the
 * logger level before launch, so start sees them. start checks that a JTAG device is present, sets
 * its clock and enforces minimum Quartus versions. It can then let the user pick board, chip and
 * Quartus version in the version selector, and finally hands itself to BtsView, which can read the
 * chosen values from these public fields. Each failed check shows a warning and exits the process.
 */
package com.intel.bts;

import java.util.logging.Level;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class BtsApp extends Application {
    /**
     * The startup mode set by -mode decides which version checks run and whether the version
     * selector is loaded.
     */
    public static enum AppType {BTS, CLK, PWR, RTA, PRO, PTA};
    public static AppType appType = AppType.BTS; //Initialize as general application

    public String board = null;
    public String chip = null;
    public String quartus = null;
    /**
     * Passed to CommandShell.setJtagClock during start.
     */
    public String jtagFreq = "16M";
    
    public static void main(String[] args) {
        // launch runs even if parsing stopped early, keeping whatever options were applied before
        // the rejected one.
        parseArgs(args);    // The command line arguments
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Print application outputs
        System.out.println(String.format("Starting application on %s...", System.getProperty("os.name")));

        int jtagFlag = CommandShell.checkJtagConfig();
        // A result of 0 from the hardware scan means no JTAG device was found.
        if(jtagFlag == 0)
        {
            MsgBox.warnDialog("Warning", 
                "Error when scanning hardware - No devices!\nPlease check your board connection!");

            System.exit(0);
        }
        CommandShell.setJtagClock(jtagFreq);

        // A versionCompare result of 0 or more means the installed version is equal to or newer
        // than the given one.
        boolean isCurVersionCompatible = QuartusVersionChecker.versionCompare(
                                                         QuartusVersionChecker.getQuartusVersion(),"14.1")>=0;
        if(!isCurVersionCompatible)
        {
            MsgBox.warnDialog("Warning",
                null, "Current Quartus Version is not compatible!",
                "Current Quartus version is v"+QuartusVersionChecker.getQuartusVersion() +
                ". It is not compatible with this application.\n" +
                "Quartus version should be newer than v14.1.\n");

            System.exit(0);
            return;
        }
        // Clock and power modes skip the 17.0 minimum; every other mode must meet it.
        if (appType != AppType.CLK && appType != AppType.PWR) {
            isCurVersionCompatible = QuartusVersionChecker.versionCompare(
                                                         QuartusVersionChecker.getQuartusVersion(),"17.0")>=0;
            if(!isCurVersionCompatible)
            {
                MsgBox.warnDialog("Warning",
                    null, "This Quartus Version doesn't support Stratix 10 device family!\nRecommand to use version newer than v17.0.ir1!",
                    "Current Quartus version is v" + QuartusVersionChecker.getQuartusVersion() +
                    ".\nThis version doesn't support Stratix 10 device family.\n" +
                    "Quartus version should be newer than v17.0.ir1\n");

                System.exit(0);
                return;
            }
        }

        if (appType == AppType.BTS || appType == AppType.PRO) {
            FXMLLoader vsLoader = new FXMLLoader(this.getClass().getResource("VersionSelector.fxml"));
            Parent vsroot = vsLoader.load();

            Scene vsScene = new Scene(vsroot);
            
            VersionSelector vsController = vsLoader.getController();

            // The selector is shown only when its controller reports "ON", and showAndWait blocks
            // until the user closes it. The values below are copied in both cases, so with a
            // hidden selector they are whatever the controller already holds.
            if (vsController.visible.equals("ON")) {
                Stage vsStage = new Stage();
                vsStage.setScene(vsScene);
                vsStage.initStyle(StageStyle.UNDECORATED);
                vsStage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
                vsStage.showAndWait();
            }

            board = vsController.board;
            chip = vsController.chip;
            quartus = vsController.quartus;
        }

        // Created only after board, chip and quartus are settled, since BtsView receives this
        // instance.
        BtsView btsView = new BtsView(this);
        btsView.initialize();
    }

    public static void parseArgs(String[] args) {
        // Options are read only while they start with "-"; vflag echoes only the options that come
        // after -verbose.
        int i = 0;
        boolean vflag = false;

        // CONFIG is the level kept when no -log option is given.
        AppMain.myLogger.setLevel(Level.CONFIG);
        while (i < args.length && args[i].startsWith("-")) {
            String arg = args[i++];

            if (arg.equals("-verbose")) {
                System.out.println("verbose mode on");
                vflag = true;
            }
            else if (arg.equals("-mode")) {
                if (i < args.length) {
                    String mode = args[i++];

                    // An unrecognised mode name leaves appType unchanged (BTS by default), and
                    // parsing goes on.
                    if (mode.equals("clk")) {
                        appType = BtsApp.AppType.CLK;
                    }
                    else if (mode.equals("pwr")) {
                        appType = BtsApp.AppType.PWR;
                    }
                    else if (mode.equals("pro")) {
                        appType = BtsApp.AppType.PRO;
                    }
                    else if (mode.equals("pta")) {
                        appType = BtsApp.AppType.PTA;
                    }
                    
                    if (vflag)
                        System.out.println("mode = " + mode);
                }
                else {
                    System.err.println("-mode requires a mode name [clk, pwr, pro].\r\n");
                    return;
                }
            }
            else if (arg.equals("-log")) {
                if (i < args.length) {
                    Level level;
                    String levelStr = args[i++];

                    if (levelStr.equals("SEVERE")) {
                        level = Level.SEVERE;
                    }
                    else if (levelStr.equals("WARNING")) {
                        level = Level.WARNING;
                    }
                    else if (levelStr.equals("INFO")) {
                        level = Level.INFO;
                    }
                    else if (levelStr.equals("CONFIG")) {
                        level = Level.CONFIG;
                    }
                    else if (levelStr.equals("FINE")) {
                        level = Level.FINE;
                    }
                    else if (levelStr.equals("FINER")) {
                        level = Level.FINER;
                    }
                    else if (levelStr.equals("FINEST")) {
                        level = Level.FINEST;
                    }
                    else if (levelStr.equals("ALL")) {
                        level = Level.ALL;
                    }
                    else if (levelStr.equals("OFF")) {
                        level = Level.OFF;
                    }
                    else {
                        // An unknown level name stops parsing, leaving the level at CONFIG or at
                        // an earlier -log value.
                        System.err.println("-log requires a log name:\n    ALL\n    SEVERE\n    WARNING\n    INFO\n    CONFIG\n    FINE\n    FINER\n    FINEST\n    OFF\r\n");
                        return;
                    }
                    AppMain.myLogger.setLevel(level);
                    if (vflag)
                        System.out.println("log level = " + levelStr);
                }
                else {
                    System.err.println("-log requires a log name:\n    ALL\n    SEVERE\n    WARNING\n    INFO\n    CONFIG\n    FINE\n    FINER\n    FINEST\n    OFF\r\n");
                    return;
                }
            }
            else {
                // Any other dash option ends parsing here; options already handled stay in effect.
                System.err.println("Usage: java -jar bts.jar [-verbose] [-mode modename] [-log levelname]");
                return;
            }
        } // end while

        // Arguments without a leading dash remain unparsed
        if (i != args.length) {
            System.err.println("Usage: java -jar bts.jar [-verbose] [-mode modename] [-log levelname]");
        }
        else {
            System.out.println("Success!");
        }
    }
}
