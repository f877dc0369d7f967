/*
 * Controller for the main board-test window. FXMLLoader injects the @FXML controls and calls
 * initialize, which binds the table columns, loads the welcome HTML into the WebView, groups the
 * port radio buttons and attaches tooltips. Almost every handler then logs the event and delegates
 * to the shared btsView. The transceiver and DRAM handlers switch on btsView.fpgaImageType to
 * reach the object for the loaded image, and do nothing for other types. Home-tab picture buttons
 * fade in on hover through inline opacity, except while the tab they belong to is selected;
 * tab-selection handlers pass the matching buttons to btsView.changeCssforPictureButton, and the
 * status bar is one label whose pipe-separated sections are rewritten in place.
 */
package com.intel.bts;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * FXML Controller class
 *
 */
public class BtsViewController implements Initializable {
    /**
     * Shared application object that every handler delegates to. It is a public field assigned
     * from outside after the FXML is loaded, so it is still null while initialize runs. Only
     * homeTabOnSelectionChanged checks it for null; every other handler dereferences it directly
     * and relies on it being set before the user can act.
     */
    public BtsView btsView;

    /**
     * Offset from the pointer to the window's top-left corner, in screen coordinates.
     * paneTitleOnMousePressed captures it and paneTitleOnMouseDragged adds it back on each drag;
     * dragY is the vertical counterpart.
     */
    public double dragX;   //mouse-surface-x distance
    public double dragY;

    @FXML
    public AnchorPane paneTitle;
    @FXML
    public Button buttonClose;
    @FXML
    public Button buttonMinimize;
    @FXML
    public TabPane tabPaneMain;
    @FXML
    public AnchorPane paneSysInfo;
    @FXML
    public Label labelBoardName;
    @FXML
    public Label labelBoardPN;
    @FXML
    public Label labelBoardSN;
    @FXML
    public Label labelBoardRev;
    @FXML
    public Label labelMac0;
    @FXML
    public Label labelMac1;
    @FXML
    public Label labelMac2;
    @FXML
    public TextArea textAreaJtagChain;
    /**
     * Raw-typed table whose row objects must expose desc and address, matching the two cell value
     * factories set in initialize.
     */
    @FXML
    public TableView tableViewQsysMap;
    @FXML
    public TableColumn tablecColumnQsysDesc;
    @FXML
    public TableColumn tablecColumnQsysAddress;
    @FXML
    public Label labelMaxVer;
    @FXML
    public Slider sliderDip1;
    @FXML
    public Slider sliderDip2;
    @FXML
    public Slider sliderDip3;
    @FXML
    public Slider sliderDip4;
    @FXML
    public Pane boardImgPane;
    @FXML
    public ImageView boardView;
    @FXML
    public TextArea textAreaMain;
    @FXML
    public Label labelNote;
    @FXML
    public ImageView imageViewPB3;
    @FXML
    public ImageView imageViewPB2;
    @FXML
    public ImageView imageViewPB1;
    @FXML
    public ImageView imageViewPB0;
    @FXML
    public Label labelXcvrPllLock;
    @FXML
    public Label labelXcvrPatternSync;
    @FXML
    public Button buttonXcvrDetail;
    @FXML
    public ComboBox<String> comboBoxXcvrDataType;
    @FXML
    public Label labelXcvrDetectError;
    @FXML
    public Label labelXcvrInsertError;
    @FXML
    public Label labelXcvrBitErrorRate;
    @FXML
    public ProgressBar progressBarXcvrTx;
    @FXML
    public ProgressBar progressBarXcvrRx;
    /**
     * Its selected state after a click, not a separate flag, decides whether
     * buttonXcvrStartOnAction starts or stops the test and which CSS id it gets.
     */
    @FXML
    public ToggleButton buttonXcvrStart;
    @FXML
    public Label labelXcvrBits;
    @FXML
    public Label labelXcvrDataRate;
    @FXML
    public Button buttonXcvrErrControlInfo;
    @FXML
    public Label labelDramDetectError;
    @FXML
    public Label labelDramInsertedError;
    @FXML
    public Button buttonDramInsertErr;
    @FXML
    public Button buttonDramClear;
    @FXML
    public Label labelDramWrite;
    @FXML
    public Label labelDramRead;
    @FXML
    public Label labelDramTotal;
    @FXML
    public ProgressBar progressBarDramWrite;
    @FXML
    public ProgressBar progressBarDramRead;
    @FXML
    public ProgressBar progressBarDramTotal;
    @FXML
    public Label labelDramProgressWrite;
    @FXML
    public Label labelDramProgressRead;
    @FXML
    public Label labelDramProgressTotal;
    /**
     * The integer part of this slider's value is the address count given to changeDramNumOfAddr,
     * both when the test starts and when the slider is released.
     */
    @FXML
    public Slider sliderDramAddr;
    @FXML
    public Button buttonDramStart;
    @FXML
    public Button buttonDramStop;
    @FXML
    public Label labelDramNoteTitle;
    @FXML
    public Button buttonSetsysWrite;
    @FXML
    public Label labelSidebusSeconds;
    @FXML
    public Label labelSidebusBytes;
    @FXML
    public Label labelSidebusErrors;
    @FXML
    public Button buttonSidebusStart;
    @FXML
    public ImageView imageViewLed3;
    @FXML
    public ImageView imageViewLed2;
    @FXML
    public ImageView imageViewLed1;
    @FXML
    public ImageView imageViewLed0;
    @FXML
    public Menu menuConfigure;
    @FXML
    public Menu menuRestore;
    @FXML
    public MenuItem menuItemConfig;
    @FXML
    public MenuItem menuItemXcvr;
    @FXML
    public MenuItem menuItemPcie;
    @FXML
    public MenuItem menuItemDdr3;
    @FXML
    public MenuItem menuItemDdr4;
    @FXML
    public MenuItem menuItemBup;
    @FXML
    public MenuItem menuItemOthers;
    @FXML
    public MenuItem menuItemEeprom;
    @FXML
    public MenuItem menuItemVersion;
    @FXML
    public MenuItem menuItemExit;
    @FXML
    public Label labelPSR;
    /**
     * Shows the static welcome HTML built in initialize. Clicks on its links are sent to the
     * desktop browser instead of navigating inside the view.
     */
    @FXML
    public WebView webViewHome;
    @FXML
    public Button buttonMXP;
    @FXML
    public Button buttonFMCA;
    @FXML
    public Button buttonFMCB;
    @FXML
    public Button buttonDRAM;
    @FXML
    public Button buttonEeprom;
    @FXML
    public Button buttonPCIE;
    @FXML
    public Button buttonQSFP0;
    @FXML
    public Button buttonQSFP1;
    @FXML
    public Button buttonSFP;
    @FXML
    public Button buttonSDI;
    @FXML
    public Button buttonGPIOPushButton;
    @FXML
    public Button buttonGPIOLED;
    @FXML
    public Button buttonGPIODipSwitch;
    @FXML
    public Button buttonCHIP;
    @FXML
    public Button buttonMAX10;
    @FXML
    public Button buttone123;
    @FXML
    public AnchorPane AnchorPaneBoardInfo;
    @FXML
    public AnchorPane AnchorPaneQsysMap;
    /**
     * initialize puts the three port radio buttons in one ToggleGroup, so the port and hover
     * handlers can assume at most one is selected.
     */
    @FXML
    public RadioButton radioButtonPort3;
    @FXML
    public RadioButton radioButtonPort2;
    @FXML
    public RadioButton radioButtonPort1;
    @FXML
    public Label labelDramWritePercent;
    @FXML
    public Label labelDramReadPercent;
    @FXML
    public Label labelDramTotalPercent;
    @FXML
    public Tab tabXcvr;
    @FXML
    public Tab tabDram;
    @FXML
    public Label labelDramAddrHigh;
    @FXML
    public Label labelDramAddrVal;
    @FXML
    public Label labelDramNoteCard;
    @FXML
    public Label labelDramNoteSize;
    @FXML
    public Button buttonXcvrInsert;
    @FXML
    public Button buttonXcvrClear;
    @FXML
    public Label labelXcvrRx;
    @FXML
    public Label labelXcvrTx;
    @FXML
    public Button buttonXcvrPma;
    @FXML
    public Label labelXcvrTxRatio;
    @FXML
    public Label labelXcvrRxRatio;
    @FXML
    public Label labelBtsTitle;
    @FXML
    private MenuItem menuItemFactoryRestore;
    @FXML
    public Hyperlink hyperlinkBup;
    @FXML
    public Label labelBupStatus;
    @FXML
    public TextField textFieldBoardName;
    @FXML
    public TextField textFieldBoardPN;
    @FXML
    public TextField textFieldBoardSN;
    @FXML
    public TextField textFieldBoardRev;
    @FXML
    public Menu menuProgram;
    @FXML
    public Menu menuHelp;
    @FXML
    public Tab tabHome;
    @FXML
    public Tab tabSysInfo;
    @FXML
    private Tab tabGpio;
    @FXML
    public Tab tabBup;
    @FXML
    public Tab tabEeprom;
    @FXML
    public Tab tabSideBus;
    @FXML
    public MenuBar menuBarMain;
    @FXML
    public AnchorPane paneMain;
    @FXML
    public Button buttonClock;
    @FXML
    public Button buttonPower;
    @FXML
    private MenuItem menuItemFmca;
    @FXML
    private MenuItem menuItemFmcb;
    @FXML
    private MenuItem menuItemMxp;
    @FXML
    public Line lineMenu0;
    /**
     * Its text holds three sections separated by '|': connection state, tool version and JTAG
     * clock. changeStatusbarInfo rewrites one section and keeps the others.
     */
    @FXML
    private Label labelStatus;
    @FXML
    public Button buttonDataRate;
    @FXML
    public Label labelDramFreq;
    @FXML
    public Label labelDramDataRate;
    @FXML
    public Pane paneDramTimer;
    @FXML
    public ComboBox<String> comboboxJtagClock;
    /**
     * Passed to Eeprom.readToTable after every EEPROM read, clear or board-info write.
     */
    @FXML
    public TextField textFieldEepromAddr;
    @FXML
    public Button buttonEepromClear;
    @FXML
    public Button buttonEepromRead;
    /**
     * Row objects must expose address and value0 to value3. initialize makes the four value
     * columns editable text cells.
     */
    @FXML
    public TableView tableViewEepromContent;
    @FXML
    public TableColumn tableColumnEepromAddress;
    @FXML
    public TableColumn tableColumnEepromData0;
    @FXML
    public TableColumn tableColumnEepromData1;
    @FXML
    public TableColumn tableColumnEepromData2;
    @FXML
    public TableColumn tableColumnEepromData3;

    /**
     * Replaces the button's whole inline style with a single opacity rule, so any other inline
     * declaration on that button is dropped; for 0.7 the style becomes -fx-opacity:0.7. At opacity
     * 0 the button is still laid out and still receives mouse events, which is what lets the hover
     * handlers fade it back in.
     */
    private void setButtonCssOpacity(Button btn, double opacity) {
        String style = "-fx-opacity:" + opacity;
        btn.setStyle(style);
    }

    //Change connecting status display in status bar
    public void changeConnectionStatusDisplay(boolean connected) {
        // Besides the text, the CSS id switches between labelConnectedStatus and
        // labelDisconnectedStatus so the stylesheet can draw each state differently.
        if (connected) {
            labelStatus.setId("labelConnectedStatus");
            changeStatusbarInfo(0, "Board Connected");
        } else {
            labelStatus.setId("labelDisconnectedStatus");
            changeStatusbarInfo(0, "Board Disconnected");
        }
        //Show Quartus version if available
        String quartusVerString = QuartusVersionChecker.getQuartusVersion();
        // Sections 1 and 2 are re-queried on every call, whatever the connection state. Each
        // reconnect or disconnect therefore also refreshes the version and JTAG clock text.
        changeStatusbarInfo(1, "Quartus Version: " + quartusVerString);

        //Show jtag clock
        String jtagFreq = CommandShell.getJtagClock();
        changeStatusbarInfo(2, "JTAG: " + jtagFreq + "Hz");
    }


    //section 0: connecting status
    //section 1: quartus version
    //section 2: jtag clock
    public void changeStatusbarInfo(int section, String text) {
        // The current text must already split into at least section + 1 pieces, or the array
        // assignment below throws. String.split also drops trailing empty pieces, so 'A|B|C|'
        // yields exactly three.
        String labelStr = labelStatus.getText();
        String[] strs = labelStr.split("\\|");
        switch (section) {
            case 0:
                strs[0] = " " + text + " ";
                break;
            case 1:
                strs[1] = " " + text + " ";
                break;
            case 2:
                strs[2] = " " + text + " ";
                break;
            // Any section outside 0 to 2 is logged at info level and the label is left unchanged.
            default:
                AppMain.myLogger.info("status bar: not support section");
                return;
        }
        // Rebuilds the text with a '|' after every piece, the last one included, so the trailing
        // separator survives the split. Example: 'A|B|C|' with section 1 set to 'X' becomes 'A| X
        // |C|'; the padding spaces come from the case branches.
        labelStr = "";
        for (String subStr : strs) {
            labelStr += subStr;
            labelStr += "|";
        }
        labelStatus.setText(labelStr);
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //define tabl QSYS mp
        tablecColumnQsysDesc.setCellValueFactory(new PropertyValueFactory<>("desc"));
        // PropertyValueFactory looks up each name on the row object, either as a property method
        // such as addressProperty or as a getter such as getAddress. Row classes must keep these
        // names, or the cells show empty.
        tablecColumnQsysAddress.setCellValueFactory(new PropertyValueFactory<>("address"));

        //define EEPROM table
        tableColumnEepromAddress.setCellValueFactory(new PropertyValueFactory<>("address"));
        // The EEPROM rows use the same lookup. address and value0 to value3 each need a matching
        // property or getter on the row class.
        tableColumnEepromData0.setCellValueFactory(new PropertyValueFactory<>("value0"));
        tableColumnEepromData1.setCellValueFactory(new PropertyValueFactory<>("value1"));
        tableColumnEepromData2.setCellValueFactory(new PropertyValueFactory<>("value2"));
        tableColumnEepromData3.setCellValueFactory(new PropertyValueFactory<>("value3"));

        //change cell to editabled
        tableColumnEepromData0.setCellFactory(TextFieldTableCell.forTableColumn());
        // TextFieldTableCell.forTableColumn suits String columns and shows a text field while a
        // cell is being edited. Editing only starts if the table and the column are also editable.
        tableColumnEepromData1.setCellFactory(TextFieldTableCell.forTableColumn());
        tableColumnEepromData2.setCellFactory(TextFieldTableCell.forTableColumn());
        tableColumnEepromData3.setCellFactory(TextFieldTableCell.forTableColumn());

        //home tab webview
        String htmlStr = "<html>" +
                "<h3>Welcome to the Intel<small><sup>\u00AE</sup></small> Stratix<small><sup>\u00AE</sup></small> 10 Soc Development Kit Board Test System!</h3>\n" +
                "<p>The Intel<small><sup>\u00AE</sup></small> Stratix<small><sup>\u00AE</sup></small> 10 Soc Development Kit  Board Test System enables you to experiment with several pre-built designs that you can download to your Intel Stratix 10 Soc Development Kit through a USB cable.</p>\n" +
                "<p>To download pre-configured designs onto the Development Kit, you must download the Intel Quartus<small><sup>\u00AE</sup></small> Prime software programmer and USB device driver. <a href=\"http://dl.vendor.example/?product=qprogrammer#tabs-4\" rel=\"external\">Download and install</a> the programmer and device driver from the Download Center website.</p>\n" +
                "<p>After the programmer loads, you will be prompted to install the USB driver. If you have not completed the driver installation, ensure that both the programmer and USB driver are installed.</p>\n" +
                "<p>You also have  the option to design and download your own designs onto the Intel Stratix 10 Soc Development Kit by installing the <a href=\"http://dl.vendor.example/?edition=pro\">complete suite of Intel Quartus Prime software tools</a> from the Download Center page.</p> \n" +
                "</html>";
        // loadContent renders the string directly, with no page URL. The load-state listener below
        // is the only place where the page's links get handled.
        webViewHome.getEngine().loadContent(htmlStr);
        // Once the load reaches SUCCEEDED the DOM exists and every anchor gets a click listener.
        // The listener stays registered, so any later successful load in this engine would attach
        // listeners to that page's anchors as well.
        webViewHome.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    Document document = webViewHome.getEngine().getDocument();
                    NodeList nodeList = document.getElementsByTagName("a");
                    // Walks every a element in the document; the welcome HTML above contains two.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        EventTarget eventTarget = (EventTarget) node;
                        // The last argument, false, registers the listener for the bubbling phase,
                        // so a click on text nested inside the anchor still reaches it.
                        eventTarget.addEventListener("click", new EventListener() {
                            @Override
                            public void handleEvent(Event evt) {
                                // getCurrentTarget is the anchor the listener was added to, not
                                // the innermost clicked node. That is why the cast to
                                // HTMLAnchorElement holds.
                                EventTarget target = evt.getCurrentTarget();
                                HTMLAnchorElement anchorElement = (HTMLAnchorElement) target;
                                String href = anchorElement.getHref();
                                System.out.println(href);
                                try {
                                    // Opens the link in the desktop's default browser through AWT
                                    // Desktop. An IOException or a malformed URI is only printed
                                    // to the console.
                                    java.awt.Desktop.getDesktop().browse(new java.net.URI(href));
                                } catch (IOException | URISyntaxException ex) {
                                    ex.printStackTrace();
                                }
                                // preventDefault runs even after a browse failure. It stops the
                                // WebView itself from following the link and leaving the welcome
                                // page.
                                evt.preventDefault();
                            }
                        }, false);
                    }
                }
            }
        });

        //Create xcvr test port radio group
        ToggleGroup xcvrGroup = new ToggleGroup();
        // Grouping the three radio buttons makes selecting one deselect the others. The port
        // handlers and the QSFP/SFP hover checks rely on this.
        radioButtonPort1.setToggleGroup(xcvrGroup);
        radioButtonPort2.setToggleGroup(xcvrGroup);
        radioButtonPort3.setToggleGroup(xcvrGroup);

        //Add control information tooltip with a PMA setting suggestion
        String controlIfoTip = "Please try to change PMA settings (like 1st Pre or 1st Post) if low BER happens to individual channel.";
        // Both tooltips use a fixed 12-point Arial font instead of the default tooltip font.
        Tooltip tooltip = new Tooltip(controlIfoTip);
        tooltip.setFont(new Font("Arial", 12));
        buttonXcvrErrControlInfo.setTooltip(tooltip);

        //add data rate tootip
        String dataRateTip = "XCVR data rate based on default reference clock frequency";
        Tooltip drTooltip = new Tooltip(dataRateTip);
        drTooltip.setFont(new Font("Arial", 12));
        buttonDataRate.setTooltip(drTooltip);
    }

    @FXML
    public void menuItemConfigOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemConfig clicked]");
        // Each programming menu item logs the event and hands its own ProgrammerApp.ImageType to
        // btsView.configureImage. Here the type is CONFIG.
        btsView.configureImage(ProgrammerApp.ImageType.CONFIG);
    }

    @FXML
    public void menuItemXcvrOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemXcvr On Action]");
        // Requests the QSFP_SFP image type, the same enum value the transceiver handlers below map
        // to getSelectedSfp.
        btsView.configureImage(ProgrammerApp.ImageType.QSFP_SFP);
    }

    @FXML
    public void menuItemPcieOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemPcie On Action]");
        // Requests the PCIE image type, which the transceiver handlers map to getSelectedPcie.
        btsView.configureImage(ProgrammerApp.ImageType.PCIE);
    }

    //Program FMCA
    @FXML
    private void menuItemFmcaOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemFmca On Action]");
        // Requests the FMCA image type; the FMCA hover handlers compare fpgaImageType against this
        // same value.
        btsView.configureImage(ProgrammerApp.ImageType.FMCA);
    }

    //Program FMCB
    @FXML
    private void menuItemFmcbOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemFmcb On Action]");
        // Requests the FMCB image type; the FMCB hover handlers compare fpgaImageType against this
        // same value.
        btsView.configureImage(ProgrammerApp.ImageType.FMCB);
    }

    //Program MXP
    @FXML
    private void menuItemMxpOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemMxp On Action]");
        // Requests the MXP image type, which the transceiver handlers map to getSelectedMxp.
        btsView.configureImage(ProgrammerApp.ImageType.MXP);
    }

    @FXML
    public void menuItemDdr3OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemDdr3 On Action]");
        // DDR3 is one of only two types the DRAM start, stop, error and slider handlers act on.
        btsView.configureImage(ProgrammerApp.ImageType.DDR3);
    }

    @FXML
    public void menuItemDdr4OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemDdr4 On Action]");
        // DDR4 is the second DRAM type handled by the DRAM tab's switches.
        btsView.configureImage(ProgrammerApp.ImageType.DDR4);
    }

    @FXML
    public void menuItemBupOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemBup On Action]");
        btsView.configureImage(ProgrammerApp.ImageType.BUP);
    }

    @FXML
    public void menuItemOthersOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemOthers On Action]");
        // Other images map to ImageType.UNKNOWN. The transceiver and DRAM switches send that value
        // through their default branches, which do nothing.
        btsView.configureImage(ProgrammerApp.ImageType.UNKNOWN);
    }

    @FXML
    public void menuItemEepromOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemEeprom On Action]");

        //add EEPROM Content Tab
        if (!tabPaneMain.getTabs().contains(tabEeprom))
            tabPaneMain.getTabs().add(tabEeprom);
        // The tab is added once, enabled and brought to the front.
        tabEeprom.setDisable(false);
        tabPaneMain.getSelectionModel().select(tabEeprom);
    }

    @FXML
    public void menuItemVersionOnAction(ActionEvent event) {
        try {
            // Loads VersionSelector.fxml relative to this class's package. loader.getController
            // then returns the controller instance FXMLLoader created, which is the object read
            // back after the dialog closes.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("VersionSelector.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            VersionSelector vsController = loader.getController();
            // exitOnClose is set on the controller before the stage is shown, so the dialog sees
            // false for its whole lifetime.
            vsController.exitOnClose = false;
            Stage vsStage = new Stage();
            vsStage.setScene(scene);
            vsStage.initStyle(StageStyle.UNDECORATED);
            vsStage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
            // showAndWait blocks this handler until the dialog closes. Only then are chip and
            // board copied into btsView, so they hold the values left at close.
            vsStage.showAndWait();
            btsView.chipVersion = vsController.chip;
            btsView.boardVersion = vsController.board;
        } catch (IOException ex) {
            // A load failure is logged, and btsView's chip and board versions stay as they were.
            AppMain.myLogger.severe(ex.toString());
        }
    }

    @FXML
    public void menuItemExitOnAction(ActionEvent event) {
        // Connections and the log handler are closed first because System.exit does not return.
        // buttonCloseOnAction and windowClosing repeat the same three steps.
        AppMain.myLogger.config("[Event -- menuItemExit On Action]");

        //Close all connections, close log handler
        btsView.closeConnections();
        btsView.closeLogHandler();

        System.exit(0);
    }

    @FXML
    private void menuItemMAXOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemMAX On Action]");
        // Requests the MAX image type through the same configureImage path as the other
        // programming items.
        btsView.configureImage(ProgrammerApp.ImageType.MAX);
    }

    @FXML
    private void menuItemHardwareOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemHardware On Action]");
        // Unlike the other items, this one calls flashImage rather than configureImage, passing
        // ImageType.CFI and a second argument of 1.
        btsView.flashImage(ProgrammerApp.ImageType.CFI, 1);
    }

    @FXML
    private void menuItemEpcqOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemEpcq On Action]");
        // Calls the programmer directly with EPCQ and false. Only a true result writes the finish
        // message; a false one leaves textAreaMain as it was.
        boolean status = btsView.programmer.startProgramming(ProgrammerApp.ImageType.EPCQ, false);
        if (status) {
            textAreaMain.setText("Image download finish");
        }
    }

    @FXML
    private void menuItemBupTestOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemBupTest On Action]");

        // confirmDialog returns false for No. The handler then returns before setupBupEnvironment
        // runs, so nothing is prepared.
        boolean result = MsgBox.confirmDialog("Board Update Portal Test",
                "The Board Update Portal Test will cost at least 5 minutes!\n" +
                        "Click \"Yes\" to continue, or click \"No\" to cancel.");
        if (!result) {
            return;
        }

        btsView.setupBupEnvironment();
    }

    @FXML
    private void menuItemFactoryRestoreOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemFactoryRestore On Action]");
        // Only shows a warning dialog; no board operation follows.
        MsgBox.warnDialog("WARNING", "Factory Restore is not supported in this version.");
    }

    @FXML
    private void menuItemUGOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemUG On Action]");
        try {
            // Opens the user guide in the default browser. Failures are printed to the console and
            // not shown in the window.
            Desktop.getDesktop().browse(new URI("https://www.vendor.example/documentation/sbe1494623766556.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    private void menuItemAboutOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- menuItemAbout On Action]");

        // The About stage opens without blocking, undecorated and always on top. It stays above
        // the main window until it is closed.
        Stage stage = new Stage();
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AboutBox.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            AboutBox controller = loader.getController();

            stage.setScene(scene);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.setAlwaysOnTop(true);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
            stage.show();

        } catch (IOException ex) {
            // If the FXML fails to load, the error is logged and the new Stage is never shown.
            AppMain.myLogger.severe(ex.toString());
        }
    }

    @FXML
    public void buttonCloseOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Main window closing]");

        // Same shutdown order as the exit menu item: close connections, close the log handler,
        // then end the process.
        btsView.closeConnections();
        btsView.closeLogHandler();

        System.exit(0);
    }

    @FXML
    public void buttonMinimizeOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- Main window minimize]");

        // The window is found from the node that fired the event, so this controller needs no
        // stored Stage reference.
        Stage stage = (Stage) ((javafx.scene.Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    public void paneTitleOnMouseDragged(MouseEvent event) {
        // Example: with the window at x=100 and the press at screen x=130, dragX is -30; dragging
        // to screen x=150 moves the window to x=120, keeping the grab point under the pointer.
        Stage stage = (Stage) ((javafx.scene.Node) event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    public void paneTitleOnMousePressed(MouseEvent event) {
        // Must run before any drag, because the drag handler only adds the stored offset. Both
        // values are screen coordinates, so moving the window does not disturb them.
        Stage stage = (Stage) ((javafx.scene.Node) event.getSource()).getScene().getWindow();
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    //Open clock dialog
    @FXML
    private void buttonClockOnAction(ActionEvent event) {
        AppMain.myLogger.info("[Event -- paneClock On Clicked]");

        // The view is built now, but its init is queued with Platform.runLater and runs after this
        // event handler returns.
        btsView.clockView = new ClockView(btsView, false, true);
        Platform.runLater(
                () -> {
                    btsView.clockView.init();
                });

        // Both the clock and power buttons are disabled so a second dialog cannot be opened from
        // here. Nothing in this controller turns them back on.
        buttonClock.setDisable(true);
        buttonPower.setDisable(true);
    }

    //Open power dialog
    @FXML
    private void buttonPowerOnAction(ActionEvent event) {
        AppMain.myLogger.info("[Event -- panePower On Clicked]");

        // Same pattern as the clock button, storing the new view in btsView.powerView and
        // deferring its init.
        btsView.powerView = new PowerView(btsView, false, true);
        Platform.runLater(
                () -> {
                    btsView.powerView.init();
                });

        buttonClock.setDisable(true);
        buttonPower.setDisable(true);
    }

    public void windowClosing(WindowEvent evt) {
        AppMain.myLogger.config("[Event -- Main window closing]");

        // Same shutdown sequence as the exit item and the close button, reached through a
        // WindowEvent.
        btsView.closeConnections();
        btsView.closeLogHandler();

        System.exit(0);
    }

    @FXML
    public void hyperlinkOverViewOnAction(ActionEvent event) {
        try {
            // Each hyperlink handler opens one fixed page in the default browser and prints any
            // failure. The WebView is not involved.
            java.awt.Desktop.getDesktop().browse(new java.net.URI("https://www.vendor.example/products/fpga/stratix-series/stratix-10/overview.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void hyperlinkHomePageOnAction(ActionEvent event) {
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI("https://www.vendor.example/products/boards_and_kits/dev-kits/stratix-10-soc-development-kit.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void hyperlinkSupportOnAction(ActionEvent event) {
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI("https://www.vendor.example/products/fpga/stratix-series/stratix-10/support.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void hyperlinkVideoOnAction(ActionEvent event) {
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI("https://www.vendor.example/content/dam/global/en_US/video/stratix-10-tx.mp4"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void hyperlinkFeatureOnAction(ActionEvent event) {
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI("https://www.vendor.example/products/fpga/stratix-series/stratix-10/features.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    //On LED_n clicked, toggle that LED
    @FXML
    public void imageViewLed0OnMouseClicked(MouseEvent event) {
        AppMain.myLogger.config("[Event -- imageViewLed0 On Mouse Clicked]");
        // Indexes 0 to 3 match imageViewLed0 to imageViewLed3; gpio.setLed receives only the
        // index.
        btsView.gpio.setLed(0);
    }

    @FXML
    public void imageViewLed1OnMouseClicked(MouseEvent event) {
        AppMain.myLogger.config("[Event -- imageViewLed1 On Mouse Clicked]");
        btsView.gpio.setLed(1);
    }

    @FXML
    public void imageViewLed2OnMouseClicked(MouseEvent event) {
        AppMain.myLogger.config("[Event -- imageViewLed2 On Mouse Clicked]");
        btsView.gpio.setLed(2);
    }

    @FXML
    public void imageViewLed3OnMouseClicked(MouseEvent event) {
        AppMain.myLogger.config("[Event -- imageViewLed3 On Mouse Clicked]");
        btsView.gpio.setLed(3);
    }

    @FXML
    public void buttonLedAllOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonLedAll On Action]");
        // Sends one call for all LEDs rather than four single-LED calls.
        btsView.gpio.setLedAll();
    }

    //Show XCVR Detail when user click show detail information.
    @FXML
    private void buttonXcvrDetailOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonXcvrDetail On Action]");
        // Opens a status window for the selected transceiver of the loaded image. Image types
        // without transceivers fall into default, and no window opens.
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                new XcvrStatus(btsView.getSelectedSfp());
                break;
            case PCIE:
                new XcvrStatus(btsView.getSelectedPcie());
                break;
            case MXP:
                new XcvrStatus(btsView.getSelectedMxp());
                break;
            case FMCA:
                new XcvrStatus(btsView.getSelectedFmca());
                break;
            case FMCB:
                new XcvrStatus(btsView.getSelectedFmcb());
                break;
            default:
                break;
        }
    }

    /////////////////////below for Xcvr Tab////////////////////////////////
    @FXML
    private void radioButtonPort1OnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- radioButtonPort1 On Action]");
        // Port 1 maps to a different transceiver selection for each image type. For QSFP_SFP it
        // also marks the QSFP0 picture button through changeCssforPictureButton.
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                btsView.selectXcvrPort();

                ArrayList<Button> buttons = new ArrayList<>();
                buttons.add(buttonQSFP0);
                btsView.changeCssforPictureButton(buttons);
                break;
            case PCIE:
                btsView.selectPciePort();
                break;
            case MXP:
                btsView.selectMxpPort();
                break;
            case FMCA:
                btsView.selectFmcaPort();
                break;
            case FMCB:
                btsView.selectFmcbPort();
                break;
            default:
                break;
        }
    }

    @FXML
    private void radioButtonPort2OnAction(ActionEvent event) {
        // Only QSFP_SFP, FMCA and FMCB respond to port 2. For QSFP_SFP the marked picture is
        // QSFP1.
        AppMain.myLogger.config("[Event -- radioButtonPort2 On Action]");
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                btsView.selectXcvrPort();

                ArrayList<Button> buttons = new ArrayList<>();
                buttons.add(buttonQSFP1);
                btsView.changeCssforPictureButton(buttons);
                break;
            case FMCA:
                btsView.selectFmcaPort();
                break;
            case FMCB:
                btsView.selectFmcbPort();
                break;
            default:
                break;
        }
    }

    @FXML
    private void radioButtonPort3OnAction(ActionEvent event) {
        // Only QSFP_SFP responds to port 3, marking the SFP picture button.
        AppMain.myLogger.config("[Event -- radioButtonPort3 On Action]");
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                btsView.selectXcvrPort();

                ArrayList<Button> buttons = new ArrayList<>();
                buttons.add(buttonSFP);
                btsView.changeCssforPictureButton(buttons);
                break;
            default:
                break;
        }
    }

    @FXML
    private void buttonXcvrPmaOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonXcvrPma On Action]");
        // Builds the PmaSetting window for the selected transceiver and then calls init on it.
        // Unsupported image types open nothing.
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                PmaSetting pmaSetting = new PmaSetting(btsView.getSelectedSfp());
                pmaSetting.init();
                break;
            case PCIE:
                pmaSetting = new PmaSetting(btsView.getSelectedPcie());
                pmaSetting.init();
                break;
            case MXP:
                pmaSetting = new PmaSetting(btsView.getSelectedMxp());
                pmaSetting.init();
                break;
            case FMCA:
                pmaSetting = new PmaSetting(btsView.getSelectedFmca());
                pmaSetting.init();
                break;
            case FMCB:
                pmaSetting = new PmaSetting(btsView.getSelectedFmcb());
                pmaSetting.init();
                break;
            default:
                break;
        }
    }

    //Change Data Pattern Type
    @FXML
    public void comboBoxXcvrDataTypeOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- comboBoxXcvrDataType On Action]");
        // setDataPatternType takes no argument from here; each case only picks which transceiver
        // applies the change.
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                Xcvr xcvr = btsView.getSelectedSfp();

                xcvr.setDataPatternType();
                break;
            case PCIE:
                xcvr = btsView.getSelectedPcie();
                xcvr.setDataPatternType();
                break;
            case MXP:
                xcvr = btsView.getSelectedMxp();
                xcvr.setDataPatternType();
                break;
            case FMCA:
                xcvr = btsView.getSelectedFmca();
                xcvr.setDataPatternType();
                break;
            case FMCB:
                xcvr = btsView.getSelectedFmcb();
                xcvr.setDataPatternType();
                break;
            default:
                break;
        }
    }

    //For XCVR error insertion
    @FXML
    private void buttonXcvrInsertOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonXcvrInsert On Action]");
        // Error insertion goes to the transceiver currently selected for the loaded image type;
        // other types do nothing.
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                Xcvr xcvr = btsView.getSelectedSfp();

                xcvr.insertError();
                break;
            case PCIE:
                xcvr = btsView.getSelectedPcie();
                xcvr.insertError();
                break;
            case MXP:
                xcvr = btsView.getSelectedMxp();
                xcvr.insertError();
                break;
            case FMCA:
                xcvr = btsView.getSelectedFmca();
                xcvr.insertError();
                break;
            case FMCB:
                xcvr = btsView.getSelectedFmcb();
                xcvr.insertError();
                break;
            default:
                break;
        }
    }

    @FXML
    private void buttonXcvrClearOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonXcvrClear On Action]");
        // Mirrors the insert handler, clearing errors on the same selected transceiver.
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                Xcvr xcvr = btsView.getSelectedSfp();

                xcvr.clearError();
                break;
            case PCIE:
                xcvr = btsView.getSelectedPcie();
                xcvr.clearError();
                break;
            case MXP:
                xcvr = btsView.getSelectedMxp();
                xcvr.clearError();
                break;
            case FMCA:
                xcvr = btsView.getSelectedFmca();
                xcvr.clearError();
                break;
            case FMCB:
                xcvr = btsView.getSelectedFmcb();
                xcvr.clearError();
                break;
            default:
                break;
        }
    }

    @FXML
    private void buttonXcvrStartOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonXcvrStart On Action]");

        // xcvr stays null for image types without transceivers. The toggle then flips visually,
        // but nothing starts and its CSS id does not change.
        Xcvr xcvr = null;
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                xcvr = btsView.getSelectedSfp();
                break;
            case PCIE:
                xcvr = btsView.getSelectedPcie();
                break;
            case MXP:
                xcvr = btsView.getSelectedMxp();
                break;
            case FMCA:
                xcvr = btsView.getSelectedFmca();
                break;
            case FMCB:
                xcvr = btsView.getSelectedFmcb();
                break;
            default:
                break;
        }

        if (null != xcvr) {
            // The ToggleButton has already flipped when onAction fires, so selected means the user
            // just pressed start. The id swap lets the stylesheet draw it as a stop button.
            if (buttonXcvrStart.isSelected()) {
                xcvr.start();
                buttonXcvrStart.setId("stopButton");
            } else {
                xcvr.stop();
                buttonXcvrStart.setId("startButton");
            }
        }
    }

    @FXML
    private void buttonDataRateOnAction() {
        AppMain.myLogger.config("[Event -- buttonDataRate On Action]");
        Xcvr xcvr = null;
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                xcvr = btsView.getSelectedSfp();
                break;
            case PCIE:
                xcvr = btsView.getSelectedPcie();
                break;
            case MXP:
                xcvr = btsView.getSelectedMxp();
                break;
            case FMCA:
                xcvr = btsView.getSelectedFmca();
                break;
            case FMCB:
                xcvr = btsView.getSelectedFmcb();
                break;
            default:
                AppMain.myLogger.severe("XCVR not Found!");
                break;
        }

        try {
            // The new DataRate is stored on the transceiver. setDisable comes after it, so if
            // construction throws, the exception is logged and the button stays enabled for
            // another try.
            xcvr.dataRate = new DataRate(xcvr);
            buttonDataRate.setDisable(true);
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
    }

    ////////////////////////Below for DRAM Tab/////////////////////////////////
    @FXML
    public void buttonDramStartOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonDramStart On Action]");
        // The controls switch first, whatever the image type: start and the address slider lock,
        // while stop and both error buttons unlock.
        buttonDramStart.setDisable(true);
        buttonDramStop.setDisable(false);
        sliderDramAddr.setDisable(true);
        buttonDramInsertErr.setDisable(false);
        buttonDramClear.setDisable(false);

        // The double slider value is truncated, so 3.9 becomes 3. The count is passed only after
        // start has been called on the DRAM object.
        int value = (int) sliderDramAddr.getValue();

        switch (btsView.fpgaImageType) {
            case DDR3:
                btsView.ddr3.start();
                btsView.ddr3.changeDramNumOfAddr(value);
                break;
            case DDR4:
                btsView.ddr4.start();
                btsView.ddr4.changeDramNumOfAddr(value);
                break;
            default:
                break;
        }
    }

    //Stop Button
    @FXML
    public void buttonDramStopOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonDramStop On Action]");
        // The exact reverse of the start handler's control state, so the address slider can only
        // be moved while stopped.
        buttonDramStart.setDisable(false);
        buttonDramStop.setDisable(true);
        sliderDramAddr.setDisable(false);
        buttonDramInsertErr.setDisable(true);
        buttonDramClear.setDisable(true);

        switch (btsView.fpgaImageType) {
            case DDR3:
                btsView.ddr3.stop();
                break;
            case DDR4:
                btsView.ddr4.stop();
                break;
            default:
                break;
        }
    }

    //For DRAM error insertion
    @FXML
    public void buttonDramInsertErrOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonDramInsertErr On Action]");
        // Only DDR3 and DDR4 images receive the error insertion; other types do nothing.
        switch (btsView.fpgaImageType) {
            case DDR3:
                btsView.ddr3.insertError();
                break;
            case DDR4:
                btsView.ddr4.insertError();
                break;
            default:
                break;
        }
    }

    @FXML
    public void buttonDramClearOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonDramClear On Action]");
        // Only DDR3 and DDR4 images receive the clear; other types do nothing.
        switch (btsView.fpgaImageType) {
            case DDR3:
                btsView.ddr3.clearError();
                break;
            case DDR4:
                btsView.ddr4.clearError();
                break;
            default:
                break;
        }
    }

    @FXML
    private void sliderDramAddrOnMouseReleased(MouseEvent event) {
        AppMain.myLogger.config("[Event -- sliderDramAddr On Mouse Released]");
        int value = (int) sliderDramAddr.getValue();

        // At either end of the slider the value label is hidden and not repositioned.
        if ((value == 0) || (value == sliderDramAddr.getMax())) {
            labelDramAddrVal.setVisible(false);
        } else {
            labelDramAddrVal.setVisible(true);
            //change Label position on the slider center
            double stepWidth = (sliderDramAddr.getWidth() - 10) / sliderDramAddr.getMax();
            // Example: a slider width of 210 and a max of 20 give stepWidth (210 - 10) / 20 = 10.
            // A value of 5 at slider layoutX 40 then places the label at 40 + 5 * 10 - 6 = 84.
            labelDramAddrVal.setLayoutX(sliderDramAddr.getLayoutX() + value * stepWidth - 6);
        }

        // Releasing the slider passes the count on at once, and the start handler passes it again
        // when a test begins.
        switch (btsView.fpgaImageType) {
            case DDR3:
                btsView.ddr3.changeDramNumOfAddr(value);
                break;
            case DDR4:
                btsView.ddr4.changeDramNumOfAddr(value);
                break;
            default:
                break;
        }
    }

    /////////////////////Below for Sidebus Tab//////////////////////////////////////
    @FXML
    public void buttonSidebusStartOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonSidebusStart On Action]");
        // The button text is the only state. Exactly "Start" starts the transfer and relabels the
        // button to Stop; any other text stops it.
        if (buttonSidebusStart.getText().equals("Start")) {
            buttonSidebusStart.setText("Stop");
            btsView.usbSideBus.start();
        } else {
            buttonSidebusStart.setText("Start");
            btsView.usbSideBus.stop();
        }
    }

    /////////////////////////Below for home tab////////////////////////////////////////
    //Picture Button Behavior
    @FXML
    public void buttonGPIOOnMouseEntered(MouseEvent event) {
        // Hover fades all three GPIO picture buttons in together, unless the GPIO tab is selected;
        // in that case their style is left untouched.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.GPIO.getIndex()) {
            setButtonCssOpacity(buttonGPIOPushButton, 0.7);
            setButtonCssOpacity(buttonGPIODipSwitch, 0.7);
            setButtonCssOpacity(buttonGPIOLED, 0.7);
        }

        labelNote.setText("GPIO");
    }

    @FXML
    public void buttonGPIOOnMouseExited(MouseEvent event) {
        // Uses the same tab check as the enter handler, so buttons left alone on entry are also
        // left alone on exit.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.GPIO.getIndex()) {
            setButtonCssOpacity(buttonGPIOPushButton, 0);
            setButtonCssOpacity(buttonGPIODipSwitch, 0);
            setButtonCssOpacity(buttonGPIOLED, 0);
        }

        labelNote.setText("");
    }

    /**
     * Clicks on the picture buttons have no action in this controller; the buttons only react to
     * hover.
     */
    @FXML
    public void buttonGPIOOnAction(ActionEvent event) {
    }

    @FXML
    public void buttonEepromOnMouseEntered(MouseEvent event) {
        // The EEPROM picture fades with no tab check, even while tabSysInfo has passed it to
        // changeCssforPictureButton.
        setButtonCssOpacity(buttonEeprom, 0.7);

        labelNote.setText("Eeprom");
    }

    @FXML
    public void buttonEepromOnMouseExited(MouseEvent event) {
        setButtonCssOpacity(buttonEeprom, 0);

        labelNote.setText("");
    }

    @FXML
    public void buttonEepromOnAction(ActionEvent event) {
    }

    @FXML
    public void buttonQSFP0OnMouseEntered(MouseEvent event) {
        // On the QSFP_SFP tab the button still fades in unless port 1 is chosen, so only the
        // active port's picture keeps its highlight. The null check covers a radio button that was
        // not injected.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonQSFP0, 0.7);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort1 != null)
                && !radioButtonPort1.isSelected()) {
            setButtonCssOpacity(buttonQSFP0, 0.7);
        }

        labelNote.setText("QSFP0");
    }

    @FXML
    public void buttonQSFP0OnMouseExited(MouseEvent event) {
        // Mirrors the enter check, so the highlighted port-1 picture is not reset to 0 on exit.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonQSFP0, 0);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort1 != null)
                && !radioButtonPort1.isSelected()) {
            setButtonCssOpacity(buttonQSFP0, 0);
        }

        labelNote.setText("");
    }

    @FXML
    public void buttonQSFP0OnAction(ActionEvent event) {
    }


    @FXML
    public void buttonQSFP1OnMouseEntered(MouseEvent event) {
        // QSFP1 follows port 2, the port radioButtonPort2OnAction marks it for.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonQSFP1, 0.7);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort2 != null)
                && !radioButtonPort2.isSelected()) {
            setButtonCssOpacity(buttonQSFP1, 0.7);
        }

        labelNote.setText("QSFP1");
    }

    @FXML
    public void buttonQSFP1OnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonQSFP1, 0);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort2 != null)
                && !radioButtonPort2.isSelected()) {
            setButtonCssOpacity(buttonQSFP1, 0);
        }

        labelNote.setText("");
    }

    @FXML
    public void buttonQSFP1OnAction(ActionEvent event) {
    }

    //SFP picture button visibility change
    @FXML
    public void buttonSFPOnMouseEntered(MouseEvent event) {
        // SFP follows port 3, the port radioButtonPort3OnAction marks it for.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonSFP, 0.7);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort3 != null)
                && !radioButtonPort3.isSelected()) {
            setButtonCssOpacity(buttonSFP, 0.7);
        }

        labelNote.setText("SFP");
    }

    @FXML
    public void buttonSFPOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonSFP, 0);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort3 != null)
                && !radioButtonPort3.isSelected()) {
            setButtonCssOpacity(buttonSFP, 0);
        }

        labelNote.setText("");
    }

    @FXML
    public void buttonSFPOnAction(ActionEvent event) {
    }

    @FXML
    public void buttonMXPOnMouseEntered(MouseEvent event) {
        // The note text is set only when the MXP tab is not selected, while the exit handler
        // always clears it.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.MXP.getIndex()) {
            setButtonCssOpacity(buttonMXP, 0.7);

            labelNote.setText("MXP");
        }
    }

    @FXML
    public void buttonMXPOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.MXP.getIndex()) {
            setButtonCssOpacity(buttonMXP, 0);
        }

        labelNote.setText("");
    }

    @FXML
    public void buttonMXPOnAction(ActionEvent event) {
    }

    //SDI picture button visibility change
    @FXML
    public void buttonSDIOnMouseEntered(MouseEvent event) {
        // SDI is tied to the QSFP_SFP tab and port 2, the port for which tabXcvrOnSelectionChanged
        // picks buttonSDI.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonSDI, 0.7);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort2 != null)
                && !radioButtonPort2.isSelected()) {
            setButtonCssOpacity(buttonSDI, 0.7);
        }

        labelNote.setText("SDI");
    }

    @FXML
    public void buttonSDIOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.QSFP_SFP.getIndex()) {
            setButtonCssOpacity(buttonSDI, 0);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.QSFP_SFP.getIndex())
                && (radioButtonPort2 != null)
                && !radioButtonPort2.isSelected()) {
            setButtonCssOpacity(buttonSDI, 0);
        }

        labelNote.setText("");
    }

    @FXML
    public void buttonSDIOnAction(ActionEvent event) {
    }

    //PCIE picture button visibility change
    @FXML
    private void buttonPCIEOnMouseEntered(MouseEvent event) {
        // PCIe only checks the tab index, with no port or image-type condition.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.PCIE.getIndex()) {
            setButtonCssOpacity(buttonPCIE, 0.7);
        }

        labelNote.setText("PCIe");
    }

    @FXML
    private void buttonPCIEOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.PCIE.getIndex()) {
            setButtonCssOpacity(buttonPCIE, 0);
        }

        labelNote.setText("");
    }

    @FXML
    private void buttonPCIEOnAction(ActionEvent event) {
    }

    //FMCA picture button visibility change
    @FXML
    public void buttonFMCAOnMouseEntered(MouseEvent event) {
        // On the FMCA tab the picture still fades in when the loaded image type is not FMCA.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.FMCA.getIndex()) {
            setButtonCssOpacity(buttonFMCA, 0.7);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.FMCA.getIndex())
                && (btsView.fpgaImageType != ProgrammerApp.ImageType.FMCA)) {
            setButtonCssOpacity(buttonFMCA, 0.7);
        }

        labelNote.setText("FMCA");
    }

    @FXML
    public void buttonFMCAOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.FMCA.getIndex()) {
            setButtonCssOpacity(buttonFMCA, 0);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.FMCA.getIndex())
                && (btsView.fpgaImageType != ProgrammerApp.ImageType.FMCA)) {
            setButtonCssOpacity(buttonFMCA, 0);
        }

        labelNote.setText("");
    }

    @FXML
    private void buttonFMCAOnAction(ActionEvent event) {
    }

    //FMCB picture button visibility change
    @FXML
    public void buttonFMCBOnMouseEntered(MouseEvent event) {
        // The same rule as FMCA, applied to the FMCB tab and image type.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.FMCB.getIndex()) {
            setButtonCssOpacity(buttonFMCB, 0.7);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.FMCB.getIndex())
                && (btsView.fpgaImageType != ProgrammerApp.ImageType.FMCB)) {
            setButtonCssOpacity(buttonFMCB, 0.7);
        }

        labelNote.setText("FMCB");
    }

    @FXML
    public void buttonFMCBOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.FMCB.getIndex()) {
            setButtonCssOpacity(buttonFMCB, 0);
        } else if ((tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.FMCB.getIndex())
                && (btsView.fpgaImageType != ProgrammerApp.ImageType.FMCB)) {
            setButtonCssOpacity(buttonFMCB, 0);
        }

        labelNote.setText("");
    }

    @FXML
    private void buttonFMCBOnAction(ActionEvent event) {
    }

    //DRAM picture button visibility change
    @FXML
    public void buttonDRAMOnMouseEntered(MouseEvent event) {
        // DRAM hover checks the DDR3 tab index. On that tab the note shows the loaded image type's
        // enum name, for example DDR4, instead of "DRAM".
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.DDR3.getIndex()) {
            setButtonCssOpacity(buttonDRAM, 0.7);
        }

        if (tabPaneMain.getSelectionModel().getSelectedIndex() == BtsView.TabName.DDR3.getIndex()) {
            labelNote.setText(btsView.fpgaImageType.name());
        } else {
            labelNote.setText("DRAM");
        }
    }

    @FXML
    public void buttonDRAMOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.DDR3.getIndex()) {
            setButtonCssOpacity(buttonDRAM, 0);
        }

        labelNote.setText("");
    }

    @FXML
    public void buttonDRAMOnAction(ActionEvent event) {
    }

    //CHIP picture button visibility change
    @FXML
    private void buttonCHIPOnMouseExited(MouseEvent event) {
        // The chip picture has no tab check, so it always fades in and out with the pointer.
        setButtonCssOpacity(buttonCHIP, 0);
        labelNote.setText("");
    }

    @FXML
    private void buttonCHIPOnMouseEntered(MouseEvent event) {
        setButtonCssOpacity(buttonCHIP, 0.7);
        labelNote.setText("Stratix 10");
    }

    @FXML
    private void buttonCHIPOnAction(ActionEvent event) {
    }

    //MAX10 picture button visibility change
    @FXML
    private void buttonMAX10OnMouseExited(MouseEvent event) {
        // The MAX10 picture is tied to the SYSINFO tab, where tabSysInfoOnSelectionChanged passes
        // it to changeCssforPictureButton.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.SYSINFO.getIndex()) {
            setButtonCssOpacity(buttonMAX10, 0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonMAX10OnMouseEntered(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() != BtsView.TabName.SYSINFO.getIndex()) {
            setButtonCssOpacity(buttonMAX10, 0.7);
        }
        labelNote.setText("Max 10");
    }

    @FXML
    private void buttonMAX10OnAction(ActionEvent event) {
    }

    @FXML
    private void homeTabOnSelectionChanged(javafx.event.Event event) {
        // btsView is assigned after FXML loading, so a selection event fired during startup finds
        // it null. The guard skips the clearing until btsView exists.
        if (null == btsView) {
            return;
        }
        btsView.clearCssforPictureButton();
    }

    @FXML
    private void tabSysInfoOnSelectionChanged(javafx.event.Event event) {
        // Each tab-selection handler lists the picture buttons for its tab and passes them to
        // changeCssforPictureButton. Here these are the MAX10 and EEPROM pictures.
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonMAX10);
        buttons.add(buttonEeprom);
        btsView.changeCssforPictureButton(buttons);
    }

    @FXML
    private void tabGpioOnSelectionChanged(javafx.event.Event event) {
        // All three GPIO pictures are passed together, matching how their hover handlers treat
        // them as one group.
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonGPIOPushButton);
        buttons.add(buttonGPIODipSwitch);
        buttons.add(buttonGPIOLED);
        btsView.changeCssforPictureButton(buttons);
    }

    @FXML
    private void tabXcvrOnSelectionChanged(javafx.event.Event event) {
        ArrayList<Button> buttons = new ArrayList<>();
        // QSFP_SFP picks by port: port 1 gives QSFP0, port 2 gives SDI, and port 3 or no selection
        // gives an empty list.
        switch (btsView.fpgaImageType) {
            case QSFP_SFP:
                if (radioButtonPort1.isSelected()) {
                    buttons.add(buttonQSFP0);
                } else if (radioButtonPort2.isSelected()) {
                    buttons.add(buttonSDI);
                }
                break;
            case PCIE:
                buttons.add(buttonPCIE);
                break;
            case MXP:
                buttons.add(buttonMXP);
                break;
            case FMCA:
                buttons.add(buttonFMCA);
                break;
            case FMCB:
                buttons.add(buttonFMCB);
                break;
            default:
                break;
        }
        // The list is passed even when empty, for example for image types without transceivers.
        btsView.changeCssforPictureButton(buttons);
    }

    @FXML
    private void tabDramOnSelectionChanged(javafx.event.Event event) {
        ArrayList<Button> buttons = new ArrayList<>();
        // Only the DRAM picture is passed, whichever DRAM type is loaded.
        buttons.add(buttonDRAM);
        btsView.changeCssforPictureButton(buttons);
    }

    @FXML
    private void buttonEepromClearOnAction(javafx.event.Event event) {
        AppMain.myLogger.config("[Event -- buttonEepromClear On Action]");
        // The Eeprom helper is created before the try, so an exception from its constructor is not
        // caught here and the cursor is never set to wait.
        Eeprom eep = new Eeprom(btsView);

        try {
            //disable sceneMain
            btsView.sceneMain.setCursor(Cursor.WAIT);

            // The clear runs before the read, so the table and the board info show the content
            // left after clearing. An exception at any step skips the steps after it.
            eep.clear();
            eep.readToTable(textFieldEepromAddr);

            btsView.sysInfo.readBoardInfo();
            btsView.sysInfo.updateBoardInfo();
        } catch (Exception ex) {
            // Errors are only logged. The cursor reset comes after the catch, so the cursor
            // returns to default whether or not the sequence finished.
            AppMain.myLogger.severe(ex.toString());
        }
        //enable sceneMain
        btsView.sceneMain.setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void buttonEepromReadOnAction(javafx.event.Event event) {
        AppMain.myLogger.config("[Event -- readEeprom clicked]");
        //disable sceneMain
        try {
            // Here the wait cursor and the helper are inside the try, so a constructor failure is
            // logged too and the cursor is still reset afterwards.
            btsView.sceneMain.setCursor(Cursor.WAIT);
            Eeprom eep = new Eeprom(btsView);
            eep.readToTable(textFieldEepromAddr);

            btsView.sysInfo.readBoardInfo();
            btsView.sysInfo.updateBoardInfo();
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
        }
        //enable sceneMain
        btsView.sceneMain.setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void buttonSetsysWriteOnAction(ActionEvent event) {
        AppMain.myLogger.config("[Event -- buttonSetsysWrite On Action]");
        Eeprom eep;

        //disable sceneMain
        btsView.sceneMain.setCursor(Cursor.WAIT);

        try {
            // setBoardInfo must return true before anything is read back. A false result skips the
            // table refresh and the success dialog, with no message.
            if (btsView.sysInfo.setBoardInfo()) {
                eep = new Eeprom(btsView);
                eep.readToTable(textFieldEepromAddr);
                // The dialog appears only if the re-read succeeds. runLater defers it until after
                // this handler has reset the cursor and returned.
                if (true == btsView.sysInfo.readBoardInfo()) {
                    btsView.sysInfo.updateBoardInfo();
                    Platform.runLater(
                            () -> {
                                MsgBox.infoDialog("Done", "Program Eeprom succeeded!");
                            });
                }
            }
        } catch (Exception ex) {
            // An exception from the write or the read-back is logged, and no dialog is shown.
            AppMain.myLogger.severe(ex.toString());
        }
        //enable sceneMain
        btsView.sceneMain.setCursor(Cursor.DEFAULT);
    }
}
