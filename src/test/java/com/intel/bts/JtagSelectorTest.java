/*
 * Connects a client to two boards on two cables and opens the cable selector on the FX thread. It
 * picks the second table row and checks the chosen cable name and its index.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.stage.Window;

/** Two boards on two cables (run with BTS_STUB_BOARD=board2.json): the cable selector window. */
class JtagSelectorTest {

    @Test
    void selectorWindowPicksTheChosenCableAndItsJtagconfigIndex() throws Exception {
        ClientApp clientApp = new ClientApp();
        try {
            clientApp.connect();
            new JtagInfo(clientApp).retrieveBoardsInfo();
            Fx.start();
            // getMainJtagCableName returns only after a choice, so it runs through runLater as a
            // FutureTask. The test presses the button itself meanwhile.
            FutureTask<String> chosen = new FutureTask<String>(() -> new JtagSelector(clientApp).getMainJtagCableName());
            Platform.runLater(chosen);
            Window selector = Fx.waitForWindow(w -> w.getScene().lookup("#tableViewUsbBlaster") != null);
            Fx.call(() -> {
                TableView<?> table = (TableView<?>) selector.getScene().lookup("#tableViewUsbBlaster");
                // One row is shown per cable.
                assertEquals(2, table.getItems().size());
                table.getSelectionModel().select(1);
                ((Button) selector.getScene().lookup("#buttonSelect")).fire();
                return null;
            });
            // Fails if no choice arrives within 30 seconds.
            String cable = chosen.get(30, TimeUnit.SECONDS);
            assertEquals("USB-BlasterII on localhost (USB-2)", cable);

            clientApp.setJtagCableName(cable);
            // The chosen cable maps to index 2, and a name on no listed host maps to 0.
            assertEquals(2, clientApp.getCableIndex());
            clientApp.setJtagCableName("USB-BlasterII on otherhost (USB-2)");
            assertEquals(0, clientApp.getCableIndex());
        } finally {
            // Tears the client down even when an assertion fails.
            clientApp.tearDown();
        }
    }
}
