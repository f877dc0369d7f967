package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/** The main window's heartbeat: the server goes away, "Connection Lost!", reconnect and restart. */
class MainWindowHeartbeatTest extends MainWindowBase {

    @Test
    void heartbeatReconnectsAfterTheServerGoesAway() throws Exception {
        open(BtsApp.AppType.BTS);
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("system-console"))
                .forEach(ProcessHandle::destroyForcibly);
        // the heartbeat's read waits for ClientLib's 20 s command timeout before it counts as lost
        DialogPane lost = dialog("Connection Lost!");
        assertTrue(lost.getContentText().contains("Lost connection to board"), lost.getContentText());
        Window alert = Fx.call(() -> lost.getScene().getWindow());
        Fx.waitUntil(() -> text().equals("Reconnecting to board..."), 20);
        Fx.waitUntil(() -> text().equals("Detected bts_config.sof on FPGA."), 60);
        assertEquals("Board Connected", Fx.call(() -> status().split("\\|")[0].trim()));
        assertTrue(serverRunning());
        assertFalse(Fx.call(alert::isShowing));   // closed by the restart
    }
}
