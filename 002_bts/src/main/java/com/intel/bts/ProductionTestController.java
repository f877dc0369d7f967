/*
 * Runs a JavaFX production-test window in which the operator ticks tests, and a start click runs
 * the chosen hardware tests in a fixed order while ptaLogger writes the results to a timestamped
 * text log. cfgInit must run first, because it loads the config dialog whose controller supplies
 * the board and chip versions, serial number, data patterns, wait times, EMIF type and QTS items
 * that the tests read. Each of the seven tests reprograms the board through deviceReconfiguration
 * before it claims FPGA services on btsView.clientApp. Each test then runs its checks and records
 * a failure by setting its own status field to -1. testStartView and testEndView drive the image,
 * bar and label for each test, and test_report turns the status fields and check boxes into a
 * summary table at the end of the log.
 */
package com.intel.bts;

import com.intel.i2c.I2CCont;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller for the production-test FXML view. btsView is public and is never assigned in this
 * class, so the code that loads this controller must set it before cfgInit or any test runs.
 */
public class ProductionTestController implements Initializable {
    /**
     * Shared application view that provides the programmer, the client connection, the MAX and
     * FPGA device indexes and the heartbeat; it also receives the chip and board versions picked
     * in the config dialog.
     */
    public BtsView btsView;

    /**
     * Undecorated config window that cfgInit builds once and buttonConfigOnAction shows again
     * later; it stays null until cfgInit gets past its construction.
     */
    Stage cfgStage;

    /**
     * Copied from the silicon combo box. emifTest uses it to pick the EMIF reference clock, and
     * productTestStart puts it in the log file name.
     */
    public String chipVersion;
    /**
     * Copied from the revision combo box. sysMaxI2cTest reads two extra I2C addresses only when
     * this equals "Rev E1".
     */
    public String boardVersion;
    /**
     * Copied from the config dialog's text field; productTestStart keeps at most its last four
     * characters for the log file name.
     */
    public String serialNumber;

    /**
     * Master services that individual tests claim on the current clientApp and close again on
     * their normal completion path; the next run of the same test replaces them.
     */
    public MasterService sysMasterService;
    public MasterService i2cMasterService;
    public MasterService qtsMasterService;
    public MasterService emifMasterService;
    public IsspService calpIsspService;
    public IsspService tgpIsspService;
    public IsspService tgfIsspService;
    public IsspService rstnIsspService;
    /**
     * Claimed by gpioTest on path "(link)/USB" for the loopback run and stopped and closed there
     * once the polling loop completes.
     */
    public LoopbackService loopbackService;

    /**
     * I2C controller that sysMaxI2cTest and gpioTest rebuild over the master service they have
     * just claimed. A negative readReg8 result is treated by both tests as a device that did not
     * acknowledge.
     */
    private I2CCont i2cCont;

    /**
     * Log name for the current run, relative to the working directory. buttonLogOnAction opens
     * this file directly once the name is set and falls back to a file chooser while it is null.
     */
    public String logFileName;
    /**
     * Opened by productTestStart and flushed and closed at the end of that run. ptaLogger writes
     * nothing while this is null, for example before the first run or when the file could not be
     * created.
     */
    public FileWriter fileWriter;


    /**
     * Per-test results in which 0 means no failure was seen and -1 means failed. Tests only ever
     * assign -1, so one failing device, channel or check marks the whole test failed.
     * productTestStart sets all seven back to 0 before each run.
     */
    public int max5TestStatus = 0;
    public int gpioTestStatus = 0;
    public int fmcTestStatus = 0;
    public int pcieTestStatus = 0;
    public int xcvrTestStatus = 0;
    public int emifTestStatus = 0;
    public int dispTestStatus = 0;

    /**
     * Offset from the mouse's screen position to the window's top-left corner. It is captured on
     * press and added back on each drag so the undecorated window follows the cursor without
     * jumping.
     */
    private double dragX, dragY;

    /**
     * Controller of the config dialog, obtained from the FXMLLoader in cfgInit. The tests read
     * dataPatternArray, transceiverTestTime, emifTypeIndex, emifTestTime and qtsItemArray from it,
     * so none of them can run before cfgInit has loaded it.
     */
    ProductionTestCfgController ptaCfgController;

    /**
     * FXMLLoader injects these nodes from the matching FXML by field name. Each test owns one
     * check box, one progress bar, one label and one image view, and they are passed as a group to
     * testStartView and testEndView.
     */
    @FXML
    private AnchorPane paneTitle;
    @FXML
    private Button buttonMinimize;
    @FXML
    private Button buttonClose;
    @FXML
    private CheckBox checkBoxMaxV;
    @FXML
    private CheckBox checkBoxDisplayPort;
    @FXML
    private CheckBox checkBoxEmif;
    @FXML
    private CheckBox checkBoxQts;
    @FXML
    private CheckBox checkBoxGpio;
    @FXML
    private CheckBox checkBoxFmc;
    @FXML
    private CheckBox checkBoxPcie;
    @FXML
    private ProgressBar progressBarMaxV;
    @FXML
    private ProgressBar progressBarFmc;
    @FXML
    private ProgressBar progressBarPcie;
    @FXML
    private ProgressBar progressBarQts;
    @FXML
    private ProgressBar progressBarEmif;
    @FXML
    private ProgressBar progressBarDisplayPort;
    @FXML
    private CheckBox checkBoxAll;
    @FXML
    private ImageView imageViewMaxV;
    @FXML
    private ImageView imageViewGpio;
    @FXML
    private ImageView imageViewFmc;
    @FXML
    private ImageView imageViewPcie;
    @FXML
    private ImageView imageViewQts;
    @FXML
    private ImageView imageViewEmif;
    @FXML
    private ImageView imageViewDisplayPort;
    @FXML
    private TextArea textAreaMain;
    @FXML
    private Button buttonLog;
    @FXML
    private Button buttonConfig;
    @FXML
    private Button buttonStart;
    @FXML
    private Label labelProgressMaxV;
    @FXML
    private ProgressBar progressBarGpio;
    @FXML
    private Label labelProgressGpio;
    @FXML
    private Label labelProgressFmc;
    @FXML
    private Label labelProgressPcie;
    @FXML
    private Label labelProgressQts;
    @FXML
    private Label labelProgressEmif;
    @FXML
    private Label labelProgressDisplayPort;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }


    /**
     * Builds the config dialog, blocks in showAndWait until the operator closes it, and then
     * copies the operator's choices into this controller and into btsView. If loading or showing
     * throws, the exception is logged and the method returns before copying anything, which leaves
     * ptaCfgController and the version fields as they were.
     */
    public void cfgInit() {
        try {
            cfgStage = new Stage(StageStyle.UNDECORATED);
            // The icon and the FXML are resolved relative to this class's package, so
            // res/pta-w.png and ProductionTestCfg.fxml must sit beside the class on the classpath.
            cfgStage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/pta-w.png")));
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ProductionTestCfg.fxml"));
            Parent root = loader.load();
            ptaCfgController = loader.getController();
            cfgStage.setScene(new Scene(root));
            // Because showAndWait blocks, the reads below see the values that were in the dialog
            // when the operator closed it.
            cfgStage.showAndWait();
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return;
        }

        // Both stay null when nothing is selected. boardVersion and chipVersion are later used in
        // equals and switch, which need non-null values.
        boardVersion = ptaCfgController.comboBoxRevison.getSelectionModel().getSelectedItem();
        chipVersion = ptaCfgController.comboBoxSilicon.getSelectionModel().getSelectedItem();
        serialNumber = ptaCfgController.textFieldSN.getText();

        // btsView keeps its own copies, which change again only when cfgInit or
        // buttonConfigOnAction runs.
        btsView.chipVersion = chipVersion;
        btsView.boardVersion = boardVersion;
    }


    /**
     * Programs the system MAX, loads a dummy FPGA image, then reads fixed register ranges from a
     * series of I2C addresses through an I2C controller on the MAX master, and finally logs eight
     * 32-bit words from that master. A failure to program, to claim the master or to initialise
     * the controller ends the test at once. A missing acknowledge only fails the test and moves on
     * to the next address.
     */
    public void sysMaxI2cTest() {
        // #sys_max_i2c_topology_test
        ptaLogger("*************** SYSTEM MAX I2C TOPOLOGY TEST ****************");
        testStartView(progressBarMaxV, imageViewMaxV);
        textAreaMain.setText("Configuring system MAX...");
        // The MAX is programmed through the programmer directly, without tearing down the
        // connection; the FPGA reconfiguration that follows tears down and reconnects clientApp.
        if (!btsView.programmer.startBackstageProgramming(ProgrammerApp.ImageType.MAX)) {
            this.ptaLogger(" Failed to configure system MAX!");
            max5TestStatus = -1;
            testEndView(max5TestStatus, progressBarMaxV, labelProgressMaxV, imageViewMaxV);
            ptaLogger("************ SYSTEM MAX I2C TOPOLOGY TEST FINISH ************\n");
            return;
        }

        textAreaMain.setText("Configuring FPGA with dummy image...");
        // After this call clientApp is a new connection, so the MAX master service has to be
        // claimed after it and not before.
        if (!deviceReconfiguration(ProgrammerApp.ImageType.DUMMY)) {
            this.ptaLogger(" Failed to configure FPGA!");
            max5TestStatus = -1;
            testEndView(max5TestStatus, progressBarMaxV, labelProgressMaxV, imageViewMaxV);
            ptaLogger("************ SYSTEM MAX I2C TOPOLOGY TEST FINISH ************\n");
            return;
        }

        textAreaMain.setText("System MAX I2C topology testing...");
        try {
            sysMasterService = new MasterService(btsView.clientApp, SysConService.DeviceType.MAX, btsView.maxIndex, "phy_0", 0, 64, SysConService.AccessMode.READWRITE);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            ptaLogger(" Failed to claim master service path!");
            max5TestStatus = -1;
            testEndView(max5TestStatus, progressBarMaxV, labelProgressMaxV, imageViewMaxV);
            ptaLogger("************ SYSTEM MAX I2C TOPOLOGY TEST FINISH ************\n");
            return;
        }
        try {
            // Offset 0x3C of this master is written with 0 here, with 1 before the 0x4C reads,
            // with 2 before the "Rev E1" reads and with 0 again before the ID read; the I2C
            // address groups below depend on that order. A failing write is only logged and the
            // reads go ahead.
            sysMasterService.masterWrite32(0x3C, 0);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        int value = 0;
        i2cCont = new I2CCont(1, sysMasterService, 512);
        try {
            // init gets 50000000 and 0. If it throws, the master just claimed is closed before
            // returning, which the earlier failure paths do not need because nothing had been
            // claimed there yet.
            i2cCont.init(50000000, 0);
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            ptaLogger(" Failed to initialize I2C controller!");
            sysMasterService.closeService();
            max5TestStatus = -1;
            testEndView(max5TestStatus, progressBarMaxV, labelProgressMaxV, imageViewMaxV);
            ptaLogger("************ SYSTEM MAX I2C TOPOLOGY TEST FINISH ************\n");
            return;
        }

        // Si570 PLL (X3)
        String outString = "";
        // Reads registers 0x00 to 0x0F at I2C address 0x00 and builds a hex dump; for example, a
        // reading of 10 appends "0xa ". The first negative reading stops the loop, and because
        // value keeps that negative number the pass line below is skipped.
        for (int i = 0; i < 0x10; i++) {
            value = i2cCont.readReg8(0x00, i);
            if (value < 0) {
                this.ptaLogger(" No Acknowledge Received, Si570(X3) Test Failed!");
                max5TestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        // value holds the last reading, which is non-negative only when all sixteen reads of this
        // address succeeded.
        if (value >= 0) {
            this.ptaLogger(" I2C PLL Si570(X3) Interface TEST PASS: " + outString);
        }

        // Si5338A PLL (U26)
        outString = "";
        // Same sixteen-register read at address 0x7A. value is overwritten here, so each address's
        // pass check depends only on its own loop and not on an earlier failure.
        for (int i = 0; i < 0x10; i++) {
            value = i2cCont.readReg8(0x7A, i);
            if (value < 0) {
                this.ptaLogger(" No Acknowledge Received, Si5338A-CUSTOM (U26) Test Failed!");
                max5TestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        if (value >= 0) {
            this.ptaLogger(" I2C PLL Si5338A-CUSTOM (U26) Interface TEST PASS: " + outString);
        }

        // Si5338A PLL (U14)
        outString = "";
        // Same sixteen-register read at address 0x7D.
        for (int i = 0; i < 0x10; i++) {
            value = i2cCont.readReg8(0x7D, i);
            if (value < 0) {
                this.ptaLogger(" No Acknowledge Received, Si5338A-CUSTOM(U14) Test Failed!");
                max5TestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        if (value >= 0) {
            this.ptaLogger(" I2C PLL Si5338A-CUSTOM (U14) Interface TEST PASS: " + outString);
        }

        // MAX1619 temperature sensor (U46)
        outString = "";
        try {
            sysMasterService.masterWrite32(0x3C, 1);
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        // Only registers 0 and 1 are read at address 0x4C, after offset 0x3C was set to 1 above.
        for (int i = 0; i < 0x2; i++) {
            value = i2cCont.readReg8(0x4C, i);
            if (value < 0) {
                this.ptaLogger(" No Acknowledge Received, MAX1619(U46) Test Failed!");
                max5TestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        if (value >= 0) {
            this.ptaLogger(" I2C Temperature sensor MAX1619 (U46) Interface TEST PASS: " + outString);
        }

        // Only the "Rev E1" revision gets the reads at 0x70 and 0x40; any other revision string
        // skips straight to the ID read.
        if (boardVersion.equals("Rev E1")) {
            // ED8101 (U33)
            outString = "";
            try {
                sysMasterService.masterWrite32(0x3C, 2);
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
            // Sixteen registers at address 0x70, read after offset 0x3C is set to 2.
            for (int i = 0; i < 0x10; i++) {
                value = i2cCont.readReg8(0x70, i);
                if (value < 0) {
                    this.ptaLogger(" No Acknowledge Received, ED8101(U33) Test Failed!");
                    max5TestStatus = -1;
                    break;
                }
                outString += "0x" + Long.toHexString(value) + " ";
            }
            if (value >= 0) {
                this.ptaLogger(" I2C ED8101(U33) Interface TEST PASS: " + outString);
            }

            // ED8101 (U82)
            outString = "";
            // Sixteen registers at 0x40, with offset 0x3C still at 2.
            for (int i = 0; i < 0x10; i++) {
                value = i2cCont.readReg8(0x40, i);
                if (value < 0) {
                    this.ptaLogger(" No Acknowledge Received, ED8101(U82) Test Failed!");
                    max5TestStatus = -1;
                    break;
                }
                outString += "0x" + Long.toHexString(value) + " ";
            }
            if (value >= 0) {
                this.ptaLogger(" I2C ED8101(U82) Interface TEST PASS: " + outString);
            }
        }

        //Check System MAX ID Info
        try {
            sysMasterService.masterWrite32(0x3C, 0);
            outString = "";
            // Reads the eight words at master offsets 0x20, 0x24 and so on up to 0x3C; for
            // example, i = 7 gives 0x20 + 28 = 0x3C. These words are only logged and never change
            // max5TestStatus.
            for (int i = 0; i < 8; i++) {
                value = sysMasterService.masterRead32(0x20 + i * 4);
                // Long.toHexString widens the int with its sign, so a word with the top bit set
                // prints as sixteen hex digits that start with eight f characters.
                outString += "0x" + Long.toHexString(value) + " ";
            }
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        this.ptaLogger(" Read System MAX ID Info: " + outString);

        // The master is closed before the status view is updated. The next test's reconfiguration
        // tears down clientApp anyway.
        sysMasterService.closeService();

        testEndView(max5TestStatus, progressBarMaxV, labelProgressMaxV, imageViewMaxV);
        ptaLogger("************ SYSTEM MAX I2C TOPOLOGY TEST FINISH ************\n");
    }


    /**
     * Loads the CONFIG image and reads I2C registers from address 0x50 and three more addresses
     * through an I2C controller on the FPGA master. It then runs a USB loopback for at least 30
     * seconds. I2C and loopback failures mark the test failed but let it continue; only a
     * reconfiguration, claim or init failure returns early.
     */
    public void gpioTest() {
        ptaLogger("************************* GPIO TEST *************************");
        testStartView(progressBarGpio, imageViewGpio);
        textAreaMain.setText("Configuring FPGA with gpio image...");
        if (!deviceReconfiguration(ProgrammerApp.ImageType.CONFIG)) {
            this.ptaLogger(" Failed to configure FPGA!");
            gpioTestStatus = -1;
            testEndView(gpioTestStatus, progressBarGpio, labelProgressGpio, imageViewGpio);
            ptaLogger("********************* GPIO TEST FINISH **********************\n");
            return;
        }

        textAreaMain.setText("GPIO testing...");
        try {
            // Claims the FPGA master at "phy_0/master" on btsView.fpgaIndex. This has to come
            // after deviceReconfiguration, because that call replaces clientApp.
            i2cMasterService = new MasterService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "phy_0/master", 0, 0, SysConService.AccessMode.READWRITE);
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            ptaLogger(" Failed to claim master service path!");
            gpioTestStatus = -1;
            testEndView(gpioTestStatus, progressBarGpio, labelProgressGpio, imageViewGpio);
            ptaLogger("********************* GPIO TEST FINISH **********************\n");
            return;
        }
        int value = 0;
        try {
            // Construction sits inside the try here, unlike in sysMaxI2cTest, so a throwing
            // constructor also closes the master and ends the test.
            i2cCont = new I2CCont(1, i2cMasterService, 512);
            i2cCont.init(50000000, 0);
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            ptaLogger(" Failed to initialize I2C controller!");
            i2cMasterService.closeService();
            gpioTestStatus = -1;
            testEndView(gpioTestStatus, progressBarGpio, labelProgressGpio, imageViewGpio);
            ptaLogger("********************* GPIO TEST FINISH **********************\n");
            return;
        }

        String outString = "";
        // QSFP module at 0x50
        for (int i = 0; i < 0x08; i++) {
            // Reads eight registers from 0xD4 to 0xDB at address 0x50; for example, i = 7 gives
            // 0xD4 + 7 = 0xDB.
            value = i2cCont.readReg8(0x50, 0xD4 + i);
            if (value < 0) {
                this.ptaLogger(" No Acknowledge Received, QSFP Test Failed!");
                gpioTestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        if (value >= 0) {
            this.ptaLogger(" I2C QSFP Interface TEST PASS: " + outString);
        }

        // The same sixteen-register reads at 0x00, 0x7A and 0x7D that sysMaxI2cTest makes, this
        // time over the FPGA master instead of the MAX master.
        outString = "";
        for (int i = 0; i < 0x10; i++) {
            value = i2cCont.readReg8(0x00, 0x00 + i);
            if (value < 0) {
                this.ptaLogger(" No Acknowledge Received, Si570(X3) Test Failed!");
                gpioTestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        if (value >= 0) {
            this.ptaLogger(" I2C PLL Si570(X3) Interface TEST PASS: " + outString);
        }
        outString = "";
        for (int i = 0; i < 0x10; i++) {
            value = i2cCont.readReg8(0x7A, 0x00 + i);
            if (value < 0) {
                this.ptaLogger(" No Acknowledge Received, Si5338A-CUSTOM(U26) Test Failed!");
                gpioTestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        if (value >= 0) {
            this.ptaLogger(" I2C PLL Si5338A-CUSTOM(U26) Interface TEST PASS: " + outString);
        }
        outString = "";
        for (int i = 0; i < 0x10; i++) {
            value = i2cCont.readReg8(0x7D, 0x00 + i);
            if (value < 0) {
                ptaLogger(" No Acknowledge Received, Si5338A-CUSTOM(U14) Test Failed!");
                gpioTestStatus = -1;
                break;
            }
            outString += "0x" + Long.toHexString(value) + " ";
        }
        if (value >= 0) {
            ptaLogger(" I2C PLL Si5338A-CUSTOM (U14) Interface TEST PASS: " + outString);
        }

        // The I2C master is closed before the loopback claims its own service. Failed I2C reads do
        // not stop the loopback from running.
        i2cMasterService.closeService();
        // USB loopback test
        try {
            loopbackService = new LoopbackService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "(link)/USB");
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            ptaLogger(" Failed to claim loopback service path!");
            gpioTestStatus = -1;
            testEndView(gpioTestStatus, progressBarGpio, labelProgressGpio, imageViewGpio);
            ptaLogger("********************* GPIO TEST FINISH **********************\n");
            return;
        }

        try {
            loopbackService.loopbackStart();
            int s = 0, b = 0, e = 0;
            // Polls every 5 seconds until the reported seconds reach 30, so the loop runs at least
            // six times. Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal
            // strings.
            while (s < 30) {
                Thread.sleep(5000);
                s = Integer.decode(loopbackService.loopbackGetSeconds());
                b = Integer.decode(loopbackService.loopbackGetBytes());
                e = Integer.decode(loopbackService.loopbackGetErrors());
                this.ptaLogger(String.format(" %ds\t\t%d Bytes\t\t%d errors ", s, b, e));
            }
            // Only the error count from the last poll decides the result.
            if (e > 0) {
                this.ptaLogger(" Loopback test find errors!");
                gpioTestStatus = -1;
            } else {
                // The speed uses integer arithmetic. For example, b = 1,500,000,000 bytes at s =
                // 30 gives 50,000,000 bytes per second, times 8 is 400,000,000, divided by
                // 1,000,000 is 400 Mbits/s. s is at least 30 here, so the division is defined.
                this.ptaLogger(String.format(" Loopback Test Passed, speed: %d Mbits/s", b / s * 8 / 1000000));
            }
            loopbackService.loopbackStop();
            loopbackService.closeService();
        } catch (InterruptedException | IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            this.ptaLogger(" Loopback Test Failed!");
            gpioTestStatus = -1;
        }


        this.testEndView(gpioTestStatus, progressBarGpio, labelProgressGpio, imageViewGpio);
        ptaLogger("********************* GPIO TEST FINISH **********************\n");
    }


    /**
     * Loads the FMC image and builds 17 generator and checker pairs: 16 transceiver channels plus
     * one CMOS pair. For each configured pattern it starts all of them, waits transceiverTestTime
     * ms and then checks every checker. A channel fails when its error count is non-zero, its
     * status is not 3 or it counted no bits.
     */
    public void fmcTest() {
        ptaLogger("************************* FMC TEST *************************");
        testStartView(progressBarFmc, imageViewFmc);
        textAreaMain.setText("Configuring FPGA with fmc image...");
        if (!deviceReconfiguration(ProgrammerApp.ImageType.FMCA)) {
            this.ptaLogger(" Failed to configure FPGA!");
            fmcTestStatus = -1;
            testEndView(fmcTestStatus, progressBarFmc, labelProgressFmc, imageViewFmc);
            ptaLogger("********************* FMC TEST FINISH **********************\n");
            return;
        }

        // loadDesign runs after reconfiguration and before any data pattern service is claimed;
        // its outcome is not checked here.
        DesignDetection designDetection = new DesignDetection(btsView, textAreaMain);
        designDetection.loadDesign(ProgrammerApp.ImageType.FMCA);

        //This section below executes data generator and data checker
        textAreaMain.setText("FMC testing...");
        ArrayList<DataPatternGeneratorService> dataPatternGeneratorServiceArray = new ArrayList<>();
        ArrayList<DataPatternCheckerService> dataPatternCheckerServiceArray = new ArrayList<>();
        ArrayList<String> dataGeneratorPathNameArray = new ArrayList<>();
        ArrayList<String> dataCheckerPathNameArray = new ArrayList<>();

        //Setup instruments
        for (int i = 0; i < 16; i++) {
            String c = "c";
            if (0 <= i && 5 >= i) {
                c = "c";
            } else if (6 <= i && 11 >= i) {
                c = "d";
            } else if (12 <= i && 15 >= i) {
                c = "e";
            }
            dataGeneratorPathNameArray.add(String.format("fmc_xcvr_system_0_fmc_xcvr_bank_4%s_system_%d_system_0_data_pattern_generator_0.csr_slave/driver", c, i % 6));
            dataCheckerPathNameArray.add(String.format("fmc_xcvr_system_0_fmc_xcvr_bank_4%s_system_%d_system_0_data_pattern_checker_0.csr_slave/driver", c, i % 6));
        }
        // The CMOS pair is added last, so it appears as channel 16 in the log.
        dataGeneratorPathNameArray.add("fmc_cmos_system_1_fmc_cmos_system_0_data_pattern_generator_0.csr_slave/driver");
        dataCheckerPathNameArray.add("fmc_cmos_system_1_fmc_cmos_system_0_data_pattern_checker_0.csr_slave/driver");

        // All generators are claimed before any checker. The first claim that throws ends the test
        // as failed before any pattern runs.
        try {
            for (String dataGeneratorPathName : dataGeneratorPathNameArray) {
                dataPatternGeneratorServiceArray.add(new DataPatternGeneratorService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, dataGeneratorPathName));
            }

            for (String dataCheckerPathName : dataCheckerPathNameArray) {
                dataPatternCheckerServiceArray.add(new DataPatternCheckerService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, dataCheckerPathName));
            }
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            this.ptaLogger(" Failed to claim data pattern service path!");
            fmcTestStatus = -1;
            testEndView(fmcTestStatus, progressBarFmc, labelProgressFmc, imageViewFmc);
            this.ptaLogger("********************* FMC TEST FINISH **********************\n");
            return;
        }

        try {
            // Patterns run one after another across all channels. An empty pattern list runs no
            // traffic and leaves fmcTestStatus at 0, which shows as a pass.
            for (String pattern : ptaCfgController.dataPatternArray) {
                this.ptaLogger(String.format(" ---------- %s test ----------", pattern));

                // start DGen/DChecker with the current pattern
                for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                    dpgs.dataPtnGenSetPtn(pattern);
                    dpgs.dataPtnGenStart();
                }
                for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                    dpcs.dataPtnCheckerSetPtn(pattern);
                    dpcs.dataPtnCheckerStart();
                    dpcs.dataPtnCheckerResetCounters();
                }

                this.ptaLogger(String.format(" Wait for %d ms", ptaCfgController.transceiverTestTime));
                // transceiverTestTime is in milliseconds and sets the length of the measurement
                // window for every channel at once.
                Thread.sleep(ptaCfgController.transceiverTestTime);

                // read testing result and stop the DChecker/DGen
                int i = 0;
                // The arrays are sized to the checker count and indexed by position in the checker
                // list, so a channel number in the log is the order in which its path was added.
                long[] result = new long[dataPatternCheckerServiceArray.size()];
                int[] status = new int[dataPatternCheckerServiceArray.size()];
                long[] numOfBit = new long[dataPatternCheckerServiceArray.size()];

                for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                    // Element 1 of dataPtnCheckerGetData is taken as the error count and element 0
                    // as the number of bits. The data is fetched once for each element and parsed
                    // as a decimal long.
                    result[i] = Long.parseLong(dpcs.dataPtnCheckerGetData()[1]);
                    status[i] = Integer.parseInt(dpcs.dataPtnCheckerCheckStatus());
                    numOfBit[i] = Long.parseLong(dpcs.dataPtnCheckerGetData()[0]);
                    // For example, 0 errors with status 3 and 1,000,000 bits passes. 0 errors with
                    // status 3 and 0 bits fails, because a channel that moved no data does not
                    // count as a pass.
                    if (result[i] != 0 || status[i] != 3 || numOfBit[i] == 0) {
                        this.ptaLogger(String.format(" Channel %d %s Test Failed! Status: %d Number of bits: %d  Error number: %d", i, pattern, status[i], numOfBit[i], result[i]));
                        fmcTestStatus = -1;
                    } else {
                        this.ptaLogger(String.format(" Channel %d %s Test Pass!", i, pattern));
                    }
                    i++;
                }

                // Generators and checkers are stopped after each pattern, so the next pattern
                // begins by setting a pattern on stopped instruments.
                for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                    dpgs.dataPtnGenStop();
                }
                for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                    dpcs.dataPtnCheckerStop();
                }
            }

            // Services are closed only once, after the last pattern.
            for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                dpgs.closeService();
            }
            for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                dpcs.closeService();
            }

        } catch (IOException | InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
            this.ptaLogger("Service access error!");
            fmcTestStatus = -1;
        }

        testEndView(fmcTestStatus, progressBarFmc, labelProgressFmc, imageViewFmc);
        ptaLogger("********************* FMC TEST FINISH **********************\n");
    }


    /**
     * Same flow as fmcTest with the PCIE image and eight generator and checker pairs, test_0 to
     * test_7, which appear as channels 0 to 7 in the log.
     */
    public void pcieTest() {
        ptaLogger("************************* PCIE TEST *************************");
        testStartView(progressBarPcie, imageViewPcie);
        textAreaMain.setText("Configuring FPGA with pcie image...");
        if (!deviceReconfiguration(ProgrammerApp.ImageType.PCIE)) {
            this.ptaLogger(" Failed to configure FPGA!");
            pcieTestStatus = -1;
            testEndView(pcieTestStatus, progressBarPcie, labelProgressPcie, imageViewPcie);
            ptaLogger("********************* PCIE TEST FINISH **********************\n");
            return;
        }

        // The PCIE design is loaded before the data pattern services are claimed, as in fmcTest.
        DesignDetection designDetection = new DesignDetection(btsView, textAreaMain);
        designDetection.loadDesign(ProgrammerApp.ImageType.PCIE);

        // This section below executes data generator and data checker
        textAreaMain.setText("PCIe testing...");
        ArrayList<DataPatternGeneratorService> dataPatternGeneratorServiceArray = new ArrayList<>();
        ArrayList<DataPatternCheckerService> dataPatternCheckerServiceArray = new ArrayList<>();
        ArrayList<String> dataGeneratorPathNameArray = new ArrayList<>();
        ArrayList<String> dataCheckerPathNameArray = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            dataGeneratorPathNameArray.add(String.format("pcie_system_0_test_%d_system_0_data_pattern_generator_0.csr_slave/driver", i));
            dataCheckerPathNameArray.add(String.format("pcie_system_0_test_%d_system_0_data_pattern_checker_0.csr_slave/driver", i));
        }
        try {
            for (String dataGeneratorPathName : dataGeneratorPathNameArray) {
                dataPatternGeneratorServiceArray.add(new DataPatternGeneratorService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, dataGeneratorPathName));
            }

            for (String dataCheckerPathName : dataCheckerPathNameArray) {
                dataPatternCheckerServiceArray.add(new DataPatternCheckerService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, dataCheckerPathName));
            }
        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            this.ptaLogger(" Failed to claim data pattern service path!");
            pcieTestStatus = -1;
            testEndView(pcieTestStatus, progressBarPcie, labelProgressPcie, imageViewPcie);
            this.ptaLogger("********************* PCIE TEST FINISH **********************\n");
            return;
        }

        try {
            // The pattern loop and the pass rule match fmcTest. Non-zero errors, a status other
            // than 3 or zero bits fail the channel and set pcieTestStatus to -1, and the other
            // channels are still checked.
            for (String pattern : ptaCfgController.dataPatternArray) {
                this.ptaLogger(String.format(" ---------- %s test ----------", pattern));

                // start DGen/DChecker with the current pattern
                for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                    dpgs.dataPtnGenSetPtn(pattern);
                    dpgs.dataPtnGenStart();
                }
                for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                    dpcs.dataPtnCheckerSetPtn(pattern);
                    dpcs.dataPtnCheckerStart();
                    dpcs.dataPtnCheckerResetCounters();
                }

                this.ptaLogger(String.format(" Wait for %d ms", ptaCfgController.transceiverTestTime));
                Thread.sleep(ptaCfgController.transceiverTestTime);

                // read testing result and stop the DChecker/DGen
                int i = 0;
                long[] result = new long[dataPatternCheckerServiceArray.size()];
                int[] status = new int[dataPatternCheckerServiceArray.size()];
                long[] numOfBit = new long[dataPatternCheckerServiceArray.size()];

                for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                    result[i] = Long.parseLong(dpcs.dataPtnCheckerGetData()[1]);
                    status[i] = Integer.parseInt(dpcs.dataPtnCheckerCheckStatus());
                    numOfBit[i] = Long.parseLong(dpcs.dataPtnCheckerGetData()[0]);
                    if (result[i] != 0 || status[i] != 3 || numOfBit[i] == 0) {
                        this.ptaLogger(String.format(" Channel %d %s Test Failed! Status: %d Number of bits: %d  Error number: %d", i, pattern, status[i], numOfBit[i], result[i]));
                        pcieTestStatus = -1;
                    } else {
                        this.ptaLogger(String.format(" Channel %d %s Test Pass!", i, pattern));
                    }
                    i++;
                }

                for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                    dpgs.dataPtnGenStop();
                }
                for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                    dpcs.dataPtnCheckerStop();
                }
            }

            for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                dpgs.closeService();
            }
            for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                dpcs.closeService();
            }

        } catch (IOException | InterruptedException ex) {
            AppMain.myLogger.severe(ex.toString());
            this.ptaLogger("Service access error!");
            pcieTestStatus = -1;
        }

        testEndView(pcieTestStatus, progressBarPcie, labelProgressPcie, imageViewPcie);
        ptaLogger("********************* PCIE TEST FINISH **********************\n");
    }


    /**
     * Loads the QSFP_SFP image once and then goes through qtsItemArray item by item, building that
     * item's generator and checker pairs and running every configured pattern over them. After a
     * successful item it closes the services and clears all four lists, so the next item starts
     * empty. A claim failure returns at once; a service error during an item marks the test failed
     * and the loop moves on to the next item.
     */
    public void xcvrTest() {
        ptaLogger("*********************** QTS COM TEST ************************");
        testStartView(progressBarQts, imageViewQts);
        textAreaMain.setText("Configuring FPGA with qts-com image...");
        if (!deviceReconfiguration(ProgrammerApp.ImageType.QSFP_SFP)) {
            this.ptaLogger(" Failed to configure FPGA!");
            xcvrTestStatus = -1;
            testEndView(xcvrTestStatus, progressBarQts, labelProgressQts, imageViewQts);
            ptaLogger("******************** QTS COM TEST FINISH ********************\n");
            return;
        }

        DesignDetection designDetection = new DesignDetection(btsView, textAreaMain);
        designDetection.loadDesign(ProgrammerApp.ImageType.QSFP_SFP);

        // This section below executes data generator and data checker
        textAreaMain.setText("QTS-COM testing...");
        ArrayList<DataPatternGeneratorService> dataPatternGeneratorServiceArray = new ArrayList<>();
        ArrayList<DataPatternCheckerService> dataPatternCheckerServiceArray = new ArrayList<>();
        ArrayList<String> dataGeneratorPathNameArray = new ArrayList<>();
        ArrayList<String> dataCheckerPathNameArray = new ArrayList<>();

        // Setup instruments
        for (String item : ptaCfgController.qtsItemArray) {
            // Items match only the exact lowercase strings "qsfp", "sfp" and "sma"; any other
            // string goes to the default branch and runs the SDI pair.
            switch (item) {
                case "qsfp":
                    this.ptaLogger(" ======================== QSFP TEST ========================");
                    // qsfp adds four pairs, test_0 to test_3, while sfp, sma and the default
                    // branch add one pair each.
                    for (int i = 0; i < 4; i++) {
                        dataGeneratorPathNameArray.add(String.format("qsfp_system_0_test_%d_system_0_data_pattern_generator_0.csr_slave/driver", i));
                        dataCheckerPathNameArray.add(String.format("qsfp_system_0_test_%d_system_0_data_pattern_checker_0.csr_slave/driver", i));
                    }
                    break;
                case "sfp":
                    this.ptaLogger(" ======================== SFP TEST ========================");
                    dataGeneratorPathNameArray.add("sfp_system_1_test_0_system_0_data_pattern_generator_0.csr_slave/driver");
                    dataCheckerPathNameArray.add("sfp_system_1_test_0_system_0_data_pattern_checker_0.csr_slave/driver");
                    break;
                case "sma":
                    this.ptaLogger(" ======================== SMA TEST ========================");
                    dataGeneratorPathNameArray.add("sma_system_2_test_0_system_0_data_pattern_generator_0.csr_slave/driver");
                    dataCheckerPathNameArray.add("sma_system_2_test_0_system_0_data_pattern_checker_0.csr_slave/driver");

                    // SMA loopback configuration
                    try {
                        // Before its pair runs, the SMA item writes 1 to master offset 0x3001004
                        // and expects 0x001 back from 0x3001000. A mismatch is only logged and
                        // does not change xcvrTestStatus.
                        qtsMasterService = new MasterService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "master_0.master", 0, 0, SysConService.AccessMode.READWRITE);
                    } catch (Exception ex) {
                        AppMain.myLogger.severe(ex.toString());
                        ptaLogger(" Failed to claim loopback master service path!");
                        xcvrTestStatus = -1;
                        testEndView(xcvrTestStatus, progressBarQts, labelProgressQts, imageViewQts);
                        ptaLogger("******************** QTS COM TEST FINISH ********************\n");
                        break;
                    }
                    int value;
                    try {
                        qtsMasterService.masterWrite32(0x3001004, 0x00000001);
                        value = qtsMasterService.masterRead32(0x3001000);
                        if (value != 0x001)
                            this.ptaLogger("SMA Loopback Configuration Fails!");
                        else
                            this.ptaLogger("SMA Loopback Configuration Passes!");
                        qtsMasterService.closeService();
                    } catch (IOException ex) {
                        AppMain.myLogger.severe(ex.toString());
                        this.ptaLogger(" Service access failed!");
                        xcvrTestStatus = -1;
                        testEndView(xcvrTestStatus, progressBarQts, labelProgressQts, imageViewQts);
                        ptaLogger("******************** QTS COM TEST FINISH ********************\n");
                    }
                    break;
                default:
                    this.ptaLogger(" ======================== SDI TEST ========================");
                    dataGeneratorPathNameArray.add("sdi_system_3_test_0_system_0_data_pattern_generator_0.csr_slave/driver");
                    dataCheckerPathNameArray.add("sdi_system_3_test_0_system_0_data_pattern_checker_0.csr_slave/driver");
                    break;
            }

            // Claims every path now in the lists. Because the lists are cleared after each
            // successful item, each item normally claims only its own pairs.
            try {
                for (String dataGeneratorPathName : dataGeneratorPathNameArray) {
                    dataPatternGeneratorServiceArray.add(new DataPatternGeneratorService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, dataGeneratorPathName));
                }

                for (String dataCheckerPathName : dataCheckerPathNameArray) {
                    dataPatternCheckerServiceArray.add(new DataPatternCheckerService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, dataCheckerPathName));
                }
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
                this.ptaLogger(" Failed to claim data pattern service path!");
                xcvrTestStatus = -1;
                testEndView(xcvrTestStatus, progressBarQts, labelProgressQts, imageViewQts);
                this.ptaLogger("******************** QTS COM TEST FINISH ********************\n");
                return;
            }

            try {
                for (String pattern : ptaCfgController.dataPatternArray) {
                    this.ptaLogger(String.format(" ---------- %s test ----------", pattern));

                    for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                        dpgs.dataPtnGenSetPtn(pattern);
                        dpgs.dataPtnGenStart();
                    }
                    for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                        dpcs.dataPtnCheckerSetPtn(pattern);
                        dpcs.dataPtnCheckerStart();
                        dpcs.dataPtnCheckerResetCounters();
                    }

                    this.ptaLogger(String.format(" Wait for %d ms", ptaCfgController.transceiverTestTime));
                    // Unlike fmcTest, an interrupted wait here is only logged and the results are
                    // read at once.
                    try {
                        Thread.sleep(ptaCfgController.transceiverTestTime);
                    } catch (InterruptedException ex) {
                        AppMain.myLogger.severe(ex.toString());
                    }

                    // read testing result and stop the DChecker/DGen
                    int i = 0;
                    long[] result = new long[dataPatternCheckerServiceArray.size()];
                    int[] status = new int[dataPatternCheckerServiceArray.size()];
                    long[] numOfBit = new long[dataPatternCheckerServiceArray.size()];

                    // Same pass rule as fmcTest. Channel numbers start again at 0 for each item,
                    // so a log line is identified by the item banner above it.
                    for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                        result[i] = Long.parseLong(dpcs.dataPtnCheckerGetData()[1]);
                        status[i] = Integer.parseInt(dpcs.dataPtnCheckerCheckStatus());
                        numOfBit[i] = Long.parseLong(dpcs.dataPtnCheckerGetData()[0]);
                        if (result[i] != 0 || status[i] != 3 || numOfBit[i] == 0) {
                            this.ptaLogger(String.format(" Channel %d %s Test Failed! Status: %d Number of bits: %d  Error number: %d", i, pattern, status[i], numOfBit[i], result[i]));
                            xcvrTestStatus = -1;
                        } else {
                            this.ptaLogger(String.format(" Channel %d %s Test Pass!", i, pattern));
                        }
                        i++;
                    }

                    for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                        dpgs.dataPtnGenStop();
                    }
                    for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                        dpcs.dataPtnCheckerStop();
                    }
                }

                for (DataPatternGeneratorService dpgs : dataPatternGeneratorServiceArray) {
                    dpgs.closeService();
                }
                for (DataPatternCheckerService dpcs : dataPatternCheckerServiceArray) {
                    dpcs.closeService();
                }

                // Clearing the service lists and the path lists keeps the next item from claiming
                // or running this item's channels a second time.
                dataPatternGeneratorServiceArray.clear();
                dataPatternCheckerServiceArray.clear();
                dataGeneratorPathNameArray.clear();
                dataCheckerPathNameArray.clear();
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
                this.ptaLogger(" Service access failed!");
                xcvrTestStatus = -1;
            }
        }

        // The status covers all items together, so one failing channel in any item fails the whole
        // QTS test.
        testEndView(xcvrTestStatus, progressBarQts, labelProgressQts, imageViewQts);
        ptaLogger("******************** QTS COM TEST FINISH ********************\n");
    }

    /**
     * Sets CLK0 of the Si5338 at I2C 0x70 behind the MAX I2C core to value (MHz) and keeps its
     * other outputs, as the clock tool's Set does. Failures are only logged.
     */
    public void emifClockSetting(double value) {
        try {
            // The MAX master is claimed in EXCLUSIVE mode, and the same 0x200 is passed to the
            // master, the I2C controller and the Si5338 object. The controller is initialised with
            // the same arguments as in the other I2C tests.
            MasterService clkMasterService = new MasterService(btsView.clientApp, SysConService.DeviceType.MAX, btsView.maxIndex, "phy_0", 0x200, 64, SysConService.AccessMode.EXCLUSIVE);
            I2CCont clkI2cCont = new I2CCont(1, clkMasterService, 0x200);
            clkI2cCont.init(50000000, 0);
            Si5338 si5338 = new Si5338(clkI2cCont, 0x200, 0x70);
            si5338.readSi5338();
            // CLK0 gets the new value, and the three other outputs are written back with the
            // values just read by readSi5338.
            si5338.setCLKs(value, si5338.getCLK(1), si5338.getCLK(2), si5338.getCLK(3));
            clkMasterService.closeService();
        } catch (Exception ex) {
            // Errors reach only the application logger. The run log shows no trace of a failed
            // clock change, and emifTestStatus does not change.
            AppMain.myLogger.severe(ex.toString());
        }
    }

    /**
     * Picks an EMIF reference clock from chipVersion and emifTypeIndex and reprograms the clock
     * only when it differs from the 133.333 MHz default. It then loads the DDR3 image for index 0
     * or the DDR4 image otherwise, and checks an error counter after an injected error and after a
     * clear. Once the checks have run, the default clock is restored.
     */
    public void emifTest() {
        ptaLogger("************************* EMIF TEST *************************");
        testStartView(progressBarEmif, imageViewEmif);
        // The default is 133.333 MHz. For example, "ES2" with index 1 gives 116.667, "PRD-1" with
        // index 3 gives 150.0, and "ES3" with index 0 keeps 133.333 and skips the clock change.
        double refClk = 133.333;
        // Chip strings other than the three cases keep the default clock, whatever the EMIF type.
        switch (chipVersion) {
            case "PRD-1":
                if (ptaCfgController.emifTypeIndex == 1) {
                    refClk = 166.667;
                } else if (ptaCfgController.emifTypeIndex == 3) {
                    refClk = 150.0;
                }
                break;
            case "ES2":
                if (ptaCfgController.emifTypeIndex == 0 || ptaCfgController.emifTypeIndex == 3) {
                    refClk = 100.0;
                } else if (ptaCfgController.emifTypeIndex == 1) {
                    refClk = 116.667;
                }
                break;
            case "ES3":
                if (ptaCfgController.emifTypeIndex == 2 || ptaCfgController.emifTypeIndex == 3) {
                    refClk = 116.667;
                }
                break;
        }

        // An exact double comparison works here because refClk is either the untouched literal
        // 133.333 or one of the other literals, and is never computed.
        if (refClk != 133.333) {
            this.ptaLogger(String.format(" Set reference clk frequency to %fMHz", refClk));
            textAreaMain.setText("Set EMIF reference clk frequency.");
            emifClockSetting(refClk);
        }

        // Only index 0 selects DDR3; every other index, including 1, 2 and 3, loads the DDR4
        // image.
        if (ptaCfgController.emifTypeIndex == 0) {
            // DDR3
            ptaLogger(" ======================== DDR3 TEST ========================");
            textAreaMain.setText("Configuring FPGA with ddr3 image...");
            if (!deviceReconfiguration(ProgrammerApp.ImageType.DDR3)) {
                this.ptaLogger(" Failed to configure FPGA!");
                emifTestStatus = -1;
                testEndView(emifTestStatus, progressBarEmif, labelProgressEmif, imageViewEmif);
                ptaLogger("********************* EMIF TEST FINISH **********************\n");
                return;
            }
            textAreaMain.setText("DDR3 testing...");
        } else {
            // DDR4
            ptaLogger(" ======================== DDR4 TEST ========================");
            textAreaMain.setText("Configuring FPGA with ddr4 image...");
            if (!deviceReconfiguration(ProgrammerApp.ImageType.DDR4)) {
                this.ptaLogger(" Failed to configure FPGA!");
                emifTestStatus = -1;
                testEndView(emifTestStatus, progressBarEmif, labelProgressEmif, imageViewEmif);
                ptaLogger("********************* EMIF TEST FINISH **********************\n");
                return;
            }
            textAreaMain.setText("DDR4 testing...");
        }

        try {
            // Claimed after the reconfiguration, because that call replaces clientApp;
            // "phy_0/master" is the same path that gpioTest uses.
            emifMasterService = new MasterService(btsView.clientApp, SysConService.DeviceType.FPGA, btsView.fpgaIndex, "phy_0/master", 0, 0, SysConService.AccessMode.READWRITE);
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            this.ptaLogger(" Failed to claim data master service path!");
            emifTestStatus = -1;
            testEndView(emifTestStatus, progressBarEmif, labelProgressEmif, imageViewEmif);
            this.ptaLogger("********************* EMIF TEST FINISH **********************\n");
            return;
        }

        int value;
        try {
            // clear errors, then inject a single error
            emifMasterService.masterWrite32(0x100004, 0x80000002);
            emifMasterService.masterWrite32(0x100004, 0x80000001);

            this.ptaLogger(String.format(" Wait for %d ms", ptaCfgController.emifTestTime));
            try {
                Thread.sleep(ptaCfgController.emifTestTime);
            } catch (InterruptedException ex) {
                AppMain.myLogger.severe(ex.toString());
            }

            //Check Error Counter After Adding One Error
            value = emifMasterService.masterRead32(0x100020);
            if (value != 0x01) {
                emifTestStatus = -1;
                this.ptaLogger(" Check Error Counter After Adding One Error: failed!");
            } else {
                this.ptaLogger(" Check Error Counter After Adding One Error: Passed!");
            }

            //Clear Errors and Check Status and Error Counter Again
            emifMasterService.masterWrite32(0x100004, 0x80000002);
            // After the clear, 0x100000 must read 3 and 0x100020 must read 0. Each check is logged
            // and fails the test on its own.
            value = emifMasterService.masterRead32(0x100000);
            if (value != 0x03) {
                emifTestStatus = -1;
                this.ptaLogger(" Check Initial Status: failed!");
            } else {
                this.ptaLogger(" Check Initial Status: Passed!");
            }
            value = emifMasterService.masterRead32(0x100020);
            if (value != 0x00) {
                emifTestStatus = -1;
                this.ptaLogger(" Check Error Counter After Error Clear: failed!");
            } else {
                this.ptaLogger(" Check Error Counter After Error Clear: Passed!");
            }

            emifMasterService.closeService();

            // The default clock is restored only on this path, after the master has been closed.
            if (refClk != 133.333) {
                emifClockSetting(133.333);
            }

        } catch (IOException ex) {
            AppMain.myLogger.severe(ex.toString());
            this.ptaLogger("Service access error!");
            emifTestStatus = -1;
        }
        testEndView(emifTestStatus, progressBarEmif, labelProgressEmif, imageViewEmif);
        ptaLogger("********************* EMIF TEST FINISH **********************\n");
    }

    /**
     * Loads the DISP image and asks the operator, through a blocking yes or no dialog, whether the
     * pattern is visible on the screen. The answer alone decides the result.
     */
    public void displayPortTest() {
        this.ptaLogger("******************** DISPLAY PORT TEST **********************");
        testStartView(progressBarDisplayPort, imageViewDisplayPort);
        textAreaMain.setText("Configuring FPGA with display port image...");
        if (!deviceReconfiguration(ProgrammerApp.ImageType.DISP)) {
            this.ptaLogger(" Failed to configure FPGA!");
            dispTestStatus = -1;
            testEndView(dispTestStatus, progressBarDisplayPort, labelProgressDisplayPort, imageViewDisplayPort);
            this.ptaLogger("***************** DISPLAY PORT TEST FINISH ******************\n");
            return;
        }

        textAreaMain.setText("Display port testing...");

        // A true answer passes; a false one sets dispTestStatus to -1.
        boolean result = MsgBox.confirmDialog("Display Port Test", "Can you can see the colorbar on the screen?");
        if (result) {
            this.ptaLogger("Display colorbar on the screen successfully!");
        } else {
            this.ptaLogger("NO colorbar on the screen");
            dispTestStatus = -1;
        }

        testEndView(dispTestStatus, progressBarDisplayPort, labelProgressDisplayPort, imageViewDisplayPort);
        this.ptaLogger("***************** DISPLAY PORT TEST FINISH ******************\n");
    }


    /**
     * Runs only when at least one test box is checked. It opens a log named from the serial
     * number, the chip version and the current time, writes a banner, resets the status fields,
     * runs the chosen tests, writes the report and flushes and closes the file.
     */
    public void productTestStart() {
        // With nothing checked the method does nothing: no log file is made and no status changes.
        if (checkBoxMaxV.isSelected() || checkBoxGpio.isSelected() || checkBoxFmc.isSelected() || checkBoxPcie.isSelected() || checkBoxQts.isSelected() || checkBoxEmif.isSelected() || checkBoxDisplayPort.isSelected()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // The 14-digit timestamp has one-second resolution, so two runs started in the same
            // second get the same name, and FileWriter(String) truncates an existing file.
            String time = dateFormat.format(new Date());
            // Keeps the last four characters of the serial number, or all of a shorter one. For
            // example, "ABC12345" with chip "ES2" gives a log name like
            // "SN2345-ES2-yyyyMMddHHmmss.txt" in the working directory.
            String sn = serialNumber.substring(Math.max(0, serialNumber.length() - 4), serialNumber.length());
            logFileName = "SN" + sn + "-" + chipVersion + "-" + time + ".txt";
            try {
                // A failure to create the file is only logged, and the tests still run and update
                // the on-screen images.
                fileWriter = new FileWriter(logFileName);
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }

            this.ptaLogger("#############################################################");
            this.ptaLogger("##            Stratix10 FPGA Production Test               ##");
            this.ptaLogger("#############################################################\n");

            // Tests run in this fixed order, and each one reprograms the FPGA for itself, so the
            // order can change without passing state between tests. Status fields start each run
            // at 0 and are only ever set to -1 by their tests.
            max5TestStatus = gpioTestStatus = fmcTestStatus = pcieTestStatus = xcvrTestStatus = emifTestStatus = dispTestStatus = 0;
            if (checkBoxMaxV.isSelected()) sysMaxI2cTest();

            if (checkBoxGpio.isSelected()) gpioTest();

            if (checkBoxFmc.isSelected()) fmcTest();

            if (checkBoxPcie.isSelected()) pcieTest();

            if (checkBoxQts.isSelected()) xcvrTest();

            if (checkBoxEmif.isSelected()) emifTest();

            if (checkBoxDisplayPort.isSelected()) displayPortTest();

            textAreaMain.setText("Test finish!\nPlease refer to log file for detailed information.");
            // The report is written while the file is still open, so the summary ends up in the
            // same log as the test lines.
            test_report();

            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException ex) {
                    AppMain.myLogger.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Writes one row per test. A checked test shows Passed or Failed from its status field, and an
     * unchecked one shows Not Test. The check boxes are read again here, so the report follows
     * their state at the end of the run. %-15s pads the name to 15 characters; for example "gpio"
     * gets 11 trailing spaces and "display_port" gets 3.
     */
    public void test_report() {
        this.ptaLogger("\n======================== Test Report ========================");

        this.ptaLogger("-------------------------------------------------------------");
        if (checkBoxMaxV.isSelected())
            this.ptaLogger(String.format(" %-15s|\tTest %s", "max5", max5TestStatus < 0 ? "Failed!" : "Passed!"));
        else this.ptaLogger(String.format(" %-15s|\tNot Test", "max5"));
        this.ptaLogger("-------------------------------------------------------------");
        if (checkBoxGpio.isSelected())
            this.ptaLogger(String.format(" %-15s|\tTest %s", "gpio", gpioTestStatus < 0 ? "Failed!" : "Passed!"));
        else this.ptaLogger(String.format(" %-15s|\tNot Test", "gpio"));
        this.ptaLogger("-------------------------------------------------------------");
        if (checkBoxFmc.isSelected())
            this.ptaLogger(String.format(" %-15s|\tTest %s", "fmc", fmcTestStatus < 0 ? "Failed!" : "Passed!"));
        else this.ptaLogger(String.format(" %-15s|\tNot Test", "fmc"));
        this.ptaLogger("-------------------------------------------------------------");
        if (checkBoxPcie.isSelected())
            this.ptaLogger(String.format(" %-15s|\tTest %s", "pcie", pcieTestStatus < 0 ? "Failed!" : "Passed!"));
        else this.ptaLogger(String.format(" %-15s|\tNot Test", "pcie"));
        this.ptaLogger("-------------------------------------------------------------");
        if (checkBoxQts.isSelected())
            this.ptaLogger(String.format(" %-15s|\tTest %s", "qts_com", xcvrTestStatus < 0 ? "Failed!" : "Passed!"));
        else this.ptaLogger(String.format(" %-15s|\tNot Test", "qts_com"));
        this.ptaLogger("-------------------------------------------------------------");
        if (checkBoxEmif.isSelected())
            this.ptaLogger(String.format(" %-15s|\tTest %s", "emif", emifTestStatus < 0 ? "Failed!" : "Passed!"));
        else this.ptaLogger(String.format(" %-15s|\tNot Test", "emif"));
        this.ptaLogger("-------------------------------------------------------------");
        if (checkBoxDisplayPort.isSelected())
            this.ptaLogger(String.format(" %-15s|\tTest %s", "display_port", dispTestStatus < 0 ? "Failed!" : "Passed!"));
        else this.ptaLogger(String.format(" %-15s|\tNot Test", "display_port"));
        this.ptaLogger("-------------------------------------------------------------");

    }


    /**
     * Stops the heartbeat and tears down the current client connection before programming a new
     * image (reconnect starts a new heartbeat). It reconnects only when programming reports
     * success; after a failure btsView is left torn down. Every FPGA test calls this first, so
     * services claimed before it cannot be reused after it.
     */
    public boolean deviceReconfiguration(ProgrammerApp.ImageType imgType) {
        if (null != btsView.heartBeat) {
            btsView.heartBeat.close();
        }
        if (null != btsView.clientApp) {
            try {
                btsView.clientApp.tearDown();
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
        // The programmer runs only after the teardown. Its boolean both decides whether to
        // reconnect and is returned to the calling test.
        boolean ret = btsView.programmer.startBackstageProgramming(imgType);
        if (ret) {
            btsView.reconnect();
        }
        return ret;
    }

    /**
     * Appends the line with a CRLF ending to the run log only; it does not touch the text area, so
     * progress on screen comes only from setText calls and the status images. FileWriter buffers
     * the text until productTestStart flushes it.
     */
    public void ptaLogger(String str) {
        if (fileWriter != null) {
            try {
                fileWriter.write(str + "\r\n");
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }
    }

    /**
     * Puts the platform line separator before the message, so the message starts on a new line
     * below any text already in the area.
     */
    public void addMsgOnTextArea(String str) {
        textAreaMain.appendText(System.getProperty("line.separator"));
        textAreaMain.appendText(str);
    }

    public void testStartView(ProgressBar bar, ImageView iv) {
        // Loads res/lightOn.gif relative to this class's package and shows it as the test's
        // running image.
        iv.setImage(new Image(this.getClass().getResourceAsStream("res/lightOn.gif")));
    }

    /**
     * Fills the bar and shows the result. Only flag -1 means failure; any other value, including
     * 0, shows Pass. The label text is posted with Platform.runLater, while the bar and image are
     * set directly on the calling thread.
     */
    public void testEndView(int flag, ProgressBar bar, Label label, ImageView iv) {
        bar.setProgress(1.0);
        if (flag == -1) {
            Platform.runLater(() -> label.setText("Fail"));
            iv.setImage(new Image(this.getClass().getResourceAsStream("res/fail.gif")));
        } else {
            Platform.runLater(() -> label.setText("Pass"));
            iv.setImage(new Image(this.getClass().getResourceAsStream("res/pass.gif")));
        }
    }

    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        // Logs the close event, tears down the client connection if there is one, and exits the
        // JVM with status 0.
        AppMain.myLogger.config("[PTA Event -- buttonClose Closing]");

        // The JVM is exited after the teardown, so nothing after this handler runs.
        if (null != btsView.clientApp) {
            try {
                btsView.clientApp.tearDown();
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        }

        System.exit(0);
    }

    @FXML
    private void paneTitleOnDragged(MouseEvent event) {
        // The new position is the mouse position plus the saved offset. For example, a window at x
        // 100 pressed at screen x 130 stores -30, so dragging to 200 places the window at 170.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);

    }

    @FXML
    private void paneTitleOnPressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Stores the window position minus the mouse position, which is negative on both axes when
        // the press lands inside the window.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    @FXML
    private void buttonLogOnAction(ActionEvent event) {
        // Opens the current run's log through cmd.exe /c, which hands the path to the Windows
        // shell to open with its associated program. When no run has set a name yet, the operator
        // chooses a .txt file instead.
        AppMain.myLogger.config("[PTA Event --  buttonLog clicked]");
        Runtime rt = Runtime.getRuntime();
        File logFile = null;
        String str = null;
        if (logFileName != null)
            logFile = new File(logFileName);
        else {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Log File (*.txt)", "*.txt"));
            chooser.setTitle("Select Log File");
            // logFile has not been set on this branch, so the chooser opens in the working
            // directory ".".
            if (logFile != null) {
                // set directory to the last log folder
                chooser.setInitialDirectory(logFile.getParentFile());
            } else {
                // set directory to the launching place
                chooser.setInitialDirectory(new File("."));
            }
            logFile = chooser.showOpenDialog(null);
        }
        // A cancelled chooser returns null, which ends the handler without a message.
        if (logFile == null) return;

        if (logFile.exists()) {
            try {
                str = "cmd.exe /c " + logFile.getAbsolutePath();
                // exec starts the shell and returns without waiting for it; any failure to start
                // is only logged.
                rt.exec(str);
            } catch (IOException ex) {
                AppMain.myLogger.severe(ex.toString());
            }
        } else {
            // A name that no longer points to a file, for example a log moved after the run, shows
            // an error dialog.
            MsgBox.errDialog("Error", "Failed to open log file!");
        }

    }

    @FXML
    private void buttonConfigOnAction(ActionEvent event) {
        AppMain.myLogger.config("[PTA Event --  buttonConfig clicked]");
        // Shows again the dialog that cfgInit built, so cfgInit must have created cfgStage and
        // ptaCfgController first; after it closes, the three values are read again and pushed to
        // btsView.
        cfgStage.showAndWait();
        boardVersion = ptaCfgController.comboBoxRevison.getSelectionModel().getSelectedItem().toString();
        chipVersion = ptaCfgController.comboBoxSilicon.getSelectionModel().getSelectedItem().toString();
        serialNumber = ptaCfgController.textFieldSN.getText();

        btsView.chipVersion = chipVersion;
        btsView.boardVersion = boardVersion;
    }

    @FXML
    private void buttonStartOnAction(ActionEvent event) {
        AppMain.myLogger.config("[PTA Event -- buttonStart clicked]");
        // Platform.runLater defers the run until after this handler returns. The whole test
        // sequence, including its sleeps and blocking dialogs, then runs on the JavaFX application
        // thread.
        Platform.runLater(() -> {
            productTestStart();
        });
    }

    @FXML
    private void checkBoxAllOnAction(ActionEvent event) {
        AppMain.myLogger.config("[PTA Event -- checkBoxAll clicked]");
        // Copies the state of the all box to the seven test boxes. Changing a single test box
        // afterwards does not change the all box.
        checkBoxMaxV.setSelected(checkBoxAll.isSelected());
        checkBoxGpio.setSelected(checkBoxAll.isSelected());
        checkBoxFmc.setSelected(checkBoxAll.isSelected());
        checkBoxPcie.setSelected(checkBoxAll.isSelected());
        checkBoxQts.setSelected(checkBoxAll.isSelected());
        checkBoxEmif.setSelected(checkBoxAll.isSelected());
        checkBoxDisplayPort.setSelected(checkBoxAll.isSelected());
    }

}
