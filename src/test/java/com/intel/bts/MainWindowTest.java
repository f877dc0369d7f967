/*
 * Drives the whole main window through MainWindowBase's helpers (open, later, answer, window,
 * configure, tearDown) against a connected board. Tests open a BtsView in BTS or PRO mode and
 * check its tabs, labels, status bar and menus. Actions that show modal dialogs or block run
 * through later, which leaves the test thread free to answer or find the window they open. Reads
 * of controls go through Fx.call. Several tests rewrite bts.ini in the working directory before
 * the version selector reads it.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * The BtsApp main window: start-up in default and PRO mode, the Configure and Program menus, the
 * Version/About/Restore items and the window buttons.
 */
class MainWindowTest extends MainWindowBase {

    @Test
    void startsWithVersionSelectorInDefaultAndProMode() throws Exception {
        // BtsApp.start: JTAG hardware present, Quartus new enough, then the version selector
        assertTrue(CommandShell.checkJtagConfig() != 0);
        // An unreadable version compares as 0 (see the rules test), so it also passes this check.
        assertTrue(QuartusVersionChecker.versionCompare(QuartusVersionChecker.getQuartusVersion(), "17.0") >= 0);
        Files.writeString(Path.of("bts.ini"), "Visible=ON\r\nChip=ES\r\nBoard=Rev B\r\nQuartus=20.1\r\n");
        VersionSelector[] vs = new VersionSelector[1];
        // showAndWait blocks, so the selector is loaded and shown through later; window then finds
        // its stage by the chip combo box.
        later(() -> {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(BtsApp.class.getResource("VersionSelector.fxml"));
            Stage stage = new Stage();
            stage.setScene(new javafx.scene.Scene(loader.load()));
            vs[0] = loader.getController();
            stage.showAndWait();
            return null;
        });
        Stage selector = window("#comboBoxChip");
        Fx.call(() -> {
            ComboBox<?> chip = node(selector, "#comboBoxChip");
            assertEquals("ES", chip.getValue());               // from bts.ini
            // Index 3 is HTPRD, as the assert below shows. With the Visible box ticked, OK writes
            // Visible=OFF, as the file check shows.
            chip.getSelectionModel().select(3);
            ((javafx.scene.control.CheckBox) node(selector, "#checkBoxVisible")).setSelected(true);
            ((Button) node(selector, "#buttonOK")).fire();
            return null;
        });
        assertEquals("HTPRD", vs[0].chip);
        assertEquals("Visible=OFF\r\nChip=HTPRD\r\nBoard=Rev B\r\nQuartus=20.1\r\n", Files.readString(Path.of("bts.ini")));

        open(BtsApp.AppType.BTS);
        BtsViewController c = view.bvController;
        assertEquals("Board Test System", Fx.call(() -> c.labelBtsTitle.getText()));
        assertFalse(Fx.call(() -> c.menuProgram.isVisible()));
        assertEquals(5, (int) Fx.call(() -> c.tabPaneMain.getTabs().size()));
        assertEquals("Detected bts_config.sof on FPGA.", Fx.call(this::text));
        // With the config design detected in BTS mode, tab 2 is the only one of tabs 2 to 4 that
        // is enabled, and it is the selected tab.
        assertTrue(Fx.call(() -> tabEnabled(2) && !tabEnabled(3) && !tabEnabled(4)));
        assertEquals(2, (int) Fx.call(() -> c.tabPaneMain.getSelectionModel().getSelectedIndex()));
        // System Info: Qsys map, JTAG chain, MAX version (max5.pof: 0x20 = 0x105)
        assertEquals(9, (int) Fx.call(() -> c.tableViewQsysMap.getItems().size()));
        String chain = Fx.call(() -> c.textAreaJtagChain.getText());
        assertTrue(chain.startsWith("1: /devices/10M16SA@1#USB-1"), chain);
        assertTrue(chain.contains("2: /devices/1SX280HU2@2#USB-1"), chain);
        assertEquals("MAX Version: 105", Fx.call(() -> c.labelMaxVer.getText()));
        String status = Fx.call(this::status);
        // The status line starts with the connection state and Quartus version, and ends with the
        // JTAG clock between pipes.
        assertTrue(status.startsWith(" Board Connected | Quartus Version: 20.1.0"), status);
        assertTrue(status.endsWith("| JTAG: 16MHz |"), status);

        // a second BTS instance on this board cannot register
        later(() -> new InstanceChecker(view, InstanceChecker.GuiType.BTS).registerInstance());
        answer("Failed to register GUI application!", ButtonType.OK);

        // Ends the BTS view before the PRO one is opened on the same board.
        tearDown();
        open(BtsApp.AppType.PRO);
        BtsViewController p = view.bvController;
        assertEquals("Board Test System (PRO)", Fx.call(() -> p.labelBtsTitle.getText()));
        assertTrue(Fx.call(() -> p.menuProgram.isVisible() && p.lineMenu0.isVisible()));
        // PRO mode shows seven tabs, against five in BTS mode, and fills setSysInfo.
        assertEquals(7, (int) Fx.call(() -> p.tabPaneMain.getTabs().size()));
        assertNotNull(view.setSysInfo);
        assertTrue(Fx.call(() -> tabEnabled(2) && tabEnabled(6) && !tabEnabled(5)));
    }

    @Test
    void configureMenuProgramsDesignsAndRestarts() throws Exception {
        open(BtsApp.AppType.BTS);
        BtsViewController c = view.bvController;
        // Each configure call names a sof and the menu action that programs it; the asserts that
        // follow check which tab the restart enabled.
        configure("bts_pcie.sof", () -> { c.menuItemPcieOnAction(null); return null; });
        assertTrue(Fx.call(() -> tabEnabled(3) && !tabEnabled(2)));
        assertEquals("PCIE", Fx.call(() -> c.tabXcvr.getText()));
        configure("bts_ddr4.sof", () -> { c.menuItemDdr4OnAction(null); return null; });
        assertTrue(Fx.call(() -> tabEnabled(4) && !tabEnabled(3)));
        assertEquals("DDR4", Fx.call(() -> c.tabDram.getText()));
        // restarts outside PRO mode keep the five tabs
        assertEquals(5, (int) Fx.call(() -> c.tabPaneMain.getTabs().size()));
        configure("bts_config.sof", () -> { c.menuItemConfigOnAction(null); return null; });
        assertTrue(Fx.call(() -> tabEnabled(2)));
        // The pipe is escaped because split takes a regex; the first field is the connection
        // state.
        assertEquals("Board Connected", Fx.call(() -> status().split("\\|")[0].trim()));
    }

    @Test
    void programMenuInProMode() throws Exception {
        open(BtsApp.AppType.PRO);
        BtsViewController c = view.bvController;
        // Program System MAX: restart, design detected again
        configure("bts_config.sof", () -> { c.menuProgram.getItems().get(0).fire(); return null; });
        assertEquals(7, (int) Fx.call(() -> c.tabPaneMain.getTabs().size()));

        // Hardware (CFI flash through cfi/fpp_config.cdf): reconnect, reset and restart
        configure("bts_config.sof", () -> { c.menuProgram.getItems().get(1).fire(); return null; });
        assertTrue(Fx.call(() -> tabEnabled(2) && tabEnabled(6)));

        // Board Update Portal test: DUMMY, CFI flash and MAX programmed without asking, then restart
        ClientApp before = view.clientApp;
        later(() -> { c.menuProgram.getItems().get(3).fire(); return null; });
        answer("The Board Update Portal Test will cost at least 5 minutes!", ButtonType.OK);
        Fx.waitUntil(() -> view.clientApp != before && text().equals("Detected bts_config.sof on FPGA."), 60);

        // EPCQ through epcq/as_config.cdf
        later(() -> { c.menuProgram.getItems().get(2).fire(); return null; });
        // The EPCQ item opens a window with #buttonConfigure, and pressing that button starts the
        // download.
        fire(window("#buttonConfigure"), "#buttonConfigure");
        Fx.waitUntil(() -> text().equals("Image download finish"), 60);
    }

    @Test
    void versionAboutRestoreAndWindowButtons() throws Exception {
        open(BtsApp.AppType.BTS);
        BtsViewController c = view.bvController;
        // Written after open; the Version item below opens a selector that reads this file.
        Files.writeString(Path.of("bts.ini"), "Visible=ON\r\nChip=ES3\r\nBoard=Rev C\r\nQuartus=20.1\r\n");

        later(() -> { c.menuItemVersionOnAction(null); return null; });
        Stage selector = window("#comboBoxChip");
        Fx.call(() -> {
            ((ComboBox<?>) node(selector, "#comboBoxChip")).getSelectionModel().select(2);
            ((Button) node(selector, "#buttonOK")).fire();
            return null;
        });
        Fx.waitUntil(() -> "LTPRD".equals(BtsView.chipVersion), 10);
        // The board version comes from the Board line written above.
        assertEquals("Rev C", view.boardVersion);

        later(() -> { c.menuRestore.getItems().get(0).fire(); return null; });
        answer("Factory Restore is not supported in this version.", ButtonType.OK);

        Fx.call(() -> { c.menuHelp.getItems().get(1).fire(); return null; });
        Stage about = window("#labelBuildTime");
        assertEquals("v18.0.1/b261", Fx.call(() -> ((Label) node(about, "#labelQuatusVersion")).getText()));
        Fx.call(() -> { ((Button) node(about, "#buttonOK")).fire(); return null; });
        assertFalse(Fx.call(about::isShowing));

        // a saved chip other than ES or LTPRD comes back as saved, so OK keeps it
        Files.writeString(Path.of("bts.ini"), "Visible=ON\r\nChip=PRD-1\r\nBoard=Rev C\r\nQuartus=20.1\r\n");
        later(() -> { c.menuItemVersionOnAction(null); return null; });
        Stage again = window("#comboBoxChip");
        assertEquals("PRD-1", Fx.call(() -> {
            Object shown = ((ComboBox<?>) node(again, "#comboBoxChip")).getValue();
            ((Button) node(again, "#buttonOK")).fire();
            return shown;
        }));
        Fx.waitUntil(() -> "PRD-1".equals(BtsView.chipVersion), 10);

        // help links go to Desktop.browse; where the platform has no BROWSE action the handler
        // lets getDesktop().browse's UnsupportedOperationException out and the window stays up
        String help = Fx.call(() -> {
            try {
                c.menuHelp.getItems().get(0).fire();
                return "browsed";
            } catch (RuntimeException ex) {     // FXMLLoader wraps what the handler throws
                // The handler's exception arrives two causes deep. Any other failure is returned
                // as text, so the assert message shows it.
                boolean unsupported = ex.getCause().getCause() instanceof UnsupportedOperationException
                        && !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE);
                return unsupported ? "no browser" : ex.toString();
            }
        });
        assertTrue(help.equals("browsed") || help.equals("no browser"), help);
        // Whichever way the help item went, the main window must still be showing.
        assertTrue(Fx.call(() -> view.sceneMain.getWindow().isShowing()));

        Stage main = (Stage) Fx.call(() -> view.sceneMain.getWindow());
        double x = Fx.call(main::getX);
        Fx.call(() -> {
            Node title = view.sceneMain.lookup("#paneTitle");
            // The press at x+50 and the drag to x+80 move the window by 30 in X. Only X is
            // checked, so the change from 100 to 140 in Y is not asserted.
            title.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, x + 50, 100));
            title.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, x + 80, 140));
            return null;
        });
        assertEquals(x + 30, Fx.call(main::getX), 0.5);
        Fx.call(() -> { ((Button) view.sceneMain.lookup("#buttonMinimize")).fire(); return null; });
        // The minimize button must leave the stage iconified.
        assertTrue(Fx.call(main::isIconified));

        // Close/Exit: what they do before System.exit — tear down, end the server
        assertTrue(serverRunning());
        // Called directly on the FX thread, in this order; the server is then expected to stop
        // within the wait.
        Fx.call(() -> { view.closeConnections(); view.closeLogHandler(); return null; });
        assertFalse(view.clientApp.isConnected());
        Fx.waitUntil(() -> !serverRunning(), 10);
    }

    /**
     * Builds a one-click primary-button event whose scene coordinates are 0,0 and whose screen
     * coordinates are given. The true argument marks the primary button as held, which a drag
     * needs.
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        return new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }
}
