/*
 * Opens one PRO main window before all tests and shares it through static fields, so the three
 * ordered tests see each other's changes to the EEPROM. The first test reads the board fields, and
 * the second reads and clears EEPROM rows, which empties the board name. The third writes new
 * system info and checks the labels it reads back. Before anything starts, the saved I2C contents
 * are taken aside and removed, and after the last test they are restored and the windows are
 * closed.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.stage.Stage;
import javafx.stage.Window;

/** System Info, EEPROM and Set System Info tabs of the PRO main window against the stand-in board's EEPROM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EepromJobsTest {

    static BtsView view;
    static BtsViewController c;
    /**
     * Holds the I2C state bytes found before the run, or null if there were none; close writes
     * them back or deletes the file.
     */
    static byte[] i2cFound;

    @BeforeAll
    static void startMainWindow() throws Exception {
        // Deleting the state file makes the devices start from board.json's contents.
        i2cFound = Fx.boardFileI2c();
        BoardWindow.program("bts_config.sof");
        Fx.call(() -> {
            // The mode is set before the view is built, and close sets it back to BTS for other
            // tests.
            BtsApp.appType = BtsApp.AppType.PRO;
            view = new BtsView(new BtsApp());
            view.initialize();
            return null;
        });
        // Waits up to 60 seconds for the controller and the first "Detected" message.
        Fx.waitUntil(() -> view.bvController != null && view.bvController.textAreaMain.getText().startsWith("Detected"));
        c = view.bvController;
    }

    @AfterAll
    static void close() throws Exception {
        Fx.call(() -> {
            view.closeConnections();
            // The window list is copied first because closing a Stage removes it from
            // Window.getWindows while the loop runs; each window is cast to Stage.
            for (Window w : new ArrayList<>(Window.getWindows()))
                ((Stage) w).close();
            BtsApp.appType = BtsApp.AppType.BTS;
            return null;
        });
        // Ends the servers, waits until none run, and then restores or deletes the state file.
        Fx.giveBackI2c(i2cFound);
    }

    @Test
    @Order(1)
    void systemInfoShowsTheBoardFieldsFromEeprom() throws Exception {
        // With S/N 1234, 3×1234 = 3702 = 0x0E76, so the MACs end 0E:76, 0E:77 and 0E:78.
        assertEquals(List.of("Board Name: Stratix 10 SoC Development Kit", "Board P/N: 6XX-44503R-03",
                "Serial number: 10SLTSoC0001234", "Board Revision:Rev B", "MAC0:00:07:ED:30:0E:76",
                "MAC1:00:07:ED:30:0E:77", "MAC2:00:07:ED:30:0E:78"), Fx.call(EepromJobsTest::labels));
    }

    @Test
    @Order(2)
    void eepromTabReadsFromAnAddressAndClears() throws Exception {
        assertEquals("53747261 74697820", Fx.call(() -> {
            c.menuItemEeprom.fire();
            c.menuItemEeprom.fire();    // a second time adds no second tab
            // The tab count stays at 8 after both fires.
            assertEquals(8, c.tabPaneMain.getTabs().size());
            c.textFieldEepromAddr.setText("0000.0008");
            c.buttonEepromRead.fire();
            return row(0, 1) + " " + row(0, 2);     // "Stratix " at 0x08
        }));
        // 8000.0000 and up is out of range like any address past 0000.0F00
        MainWindowBase.later(() -> { c.textFieldEepromAddr.setText("8000.0000"); c.buttonEepromRead.fire(); return null; });
        // The handler blocks in the dialog, so it is fired with later. Fx.call would not return
        // until the dialog closed.
        assertTrue(Fx.closeDialog().endsWith("0x00000000 - 0x00000F00"));
        // A valid address is set back before Clear.
        Fx.call(() -> { c.textFieldEepromAddr.setText("0000.0008"); return null; });
        assertEquals("0000.0008 FFFFFFFF FFFFFFFF", Fx.call(() -> {
            c.buttonEepromClear.fire();
            // Clear leaves the address at 0000.0008 and fills the cells with FFFFFFFF, from row 0
            // column 1 to row 7 column 4.
            return row(0, 0) + " " + row(0, 1) + " " + row(7, 4);
        }));
        // The cleared bytes leave the System Info board name empty.
        assertEquals("Board Name: ", Fx.call(() -> c.labelBoardName.getText()));
    }

    @Test
    @Order(3)
    void setSysInfoProgramsTheEepromAndReadsItBack() throws Exception {
        Fx.call(() -> {
            c.textFieldBoardName.setText("Test Board");
            c.textFieldBoardPN.setText("6XX-44503R-07");
            c.textFieldBoardSN.setText("10SLTSoC0000100");
            c.textFieldBoardRev.setText("Rev D");
            c.buttonSetsysWrite.fire();
            return null;
        });
        assertTrue(Fx.closeDialog().endsWith("Program Eeprom succeeded!"));
        // S/N 100 gives MACs ending 3*100 = 0x12C, 0x12D and 0x12E.
        assertEquals(List.of("Board Name: Test Board", "Board P/N: 6XX-44503R-07", "Serial number: 10SLTSoC0000100",
                "Board Revision:Rev D", "MAC0:00:07:ED:30:01:2C", "MAC1:00:07:ED:30:01:2D", "MAC2:00:07:ED:30:01:2E"),
                Fx.call(EepromJobsTest::labels));
    }

    /**
     * The order matches the expected lists, and it must run on the FX thread, as the Fx.call
     * callers do.
     */
    static List<String> labels() {
        return List.of(c.labelBoardName.getText(), c.labelBoardPN.getText(), c.labelBoardSN.getText(),
                c.labelBoardRev.getText(), c.labelMac0.getText(), c.labelMac1.getText(), c.labelMac2.getText());
    }

    /**
     * Column 0 is the address and columns 1 to 4 are the four value words. List.of rejects a null
     * element, so a getter that returns null throws here.
     */
    static String row(int row, int col) {
        Eeprom.EepromMemory m = (Eeprom.EepromMemory) c.tableViewEepromContent.getItems().get(row);
        return List.of(m.getAddress(), m.getValue0(), m.getValue1(), m.getValue2(), m.getValue3()).get(col);
    }
}
