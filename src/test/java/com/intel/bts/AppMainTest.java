/*
 * Drives the System Console Client window end to end. AppMain is started once in-process on a
 * Stage that every test shares. Tests type Tcl commands into the command field and read only what
 * the output area gains, and they open the Programmer to configure a device and check its progress
 * label and saved state. Other tests run the client in a child JVM to see that its single server
 * child ends when the window closes, and bind a loopback port to check that the server pid lookup
 * matches that exact port. endServers runs once after all tests.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/** The System Console Client against the stand-in host: typed commands, the Programmer, closing. */
class AppMainTest {

    /**
     * startClient sets this once and every test shares it, so output and windows left by earlier
     * tests are still there; type copes by reading only from the output length it saw before
     * firing.
     */
    private static Stage stage;

    @BeforeAll
    static void startClient() throws Exception {
        stage = Fx.call(() -> {
            Stage s = new Stage();
            new AppMain().start(s);
            return s;
        });
    }

    @AfterAll
    static void endServers() {
        Fx.endServers();
    }

    /**
     * Returns only what the command added to the output. It first checks that the added text
     * starts with the echo "$ cmd" plus a line separator, then drops that echo. For
     * "get_service_paths device" the cut is 24 characters of command, plus 2 for "$ ", plus the
     * separator length. The output is read in the same FX-thread call right after the event fires.
     */
    private static String type(String cmd) throws Exception {
        return Fx.call(() -> {
            TextField field = (TextField) stage.getScene().lookup("#textFieldCmd");
            TextArea out = (TextArea) stage.getScene().lookup("#textAreaOutput");
            int from = out.getLength();
            field.setText(cmd);
            field.fireEvent(new ActionEvent());
            String shown = out.getText().substring(from);
            assertTrue(shown.startsWith("$ " + cmd + System.lineSeparator()), shown);
            return shown.substring(cmd.length() + 2 + System.lineSeparator().length()).trim();
        });
    }

    @Test
    void typedCommandsShowResultsAndErrors() throws Exception {
        assertTrue(type("get_service_paths device").contains("/devices/10M16SA@1#USB-1"));
        // The reply is a Tcl list, and its first element, unescaped, is the master path; it is
        // quoted again below so any special characters in it stay one Tcl word.
        String max = TclUtilities.splitTclList(type("get_service_paths -device /devices/10M16SA@1#USB-1 master")).get(0);
        // The last two arguments are an empty Tcl word and a list holding one nested list; the
        // reply is the claimed path that the write and read below address.
        String claimed = type("claim_service master " + TclUtilities.tclQuote(max) + " {} {{0x100 16 READWRITE}}");
        type("master_write_32 " + TclUtilities.tclQuote(claimed) + " 0x104 0xcafe1234");
        // The value written at 0x104 must come back from a one-word read; Long.decode parses the
        // 0x-prefixed reply, and the expected value is a long so it is not compared as a negative
        // int.
        assertEquals(0xcafe1234L, Long.decode(type("master_read_32 " + TclUtilities.tclQuote(claimed) + " 0x104 1")));
        // An unknown command is not thrown back to the test but shown in the output after an error
        // tag, together with the command text.
        assertTrue(type("no_such_command 1").contains("[CMD ERROR]: no_such_command 1"));
    }

    /** Opens the Programmer from the client's button and returns its window. */
    private static Window openProgrammer() throws Exception {
        // lookup returns the first node with the button style class, so this relies on the
        // Programmer button being the first one in the scene graph.
        Platform.runLater(() -> ((Button) stage.getScene().lookup(".button")).fire());
        // The Programmer is told apart from every other open window by having a #buttonConfigure
        // node.
        return Fx.waitForWindow(w -> w.getScene().lookup("#buttonConfigure") != null);
    }

    private static void configure(Window programmer, String file) throws Exception {
        Fx.call(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> devices = (ComboBox<String>) programmer.getScene().lookup("#comboBoxDevice");
            // Each item starting with 1SX is set in turn, so the last such item stays selected; if
            // there is none, the selection is left as it was.
            devices.getItems().stream().filter(d -> d.startsWith("1SX")).forEach(devices::setValue);
            ((TextField) programmer.getScene().lookup("#textFieldFileName")).setText(file);
            ((Button) programmer.getScene().lookup("#buttonConfigure")).fire();
            return null;
        });
    }

    @Test
    void programmerConfiguresTheChosenDeviceAndReportsRefusedFiles() throws Exception {
        Window programmer = openProgrammer();
        Label progress = Fx.call(() -> (Label) programmer.getScene().lookup("#labelProgress"));
        // A one-element array lets the listener lambda set a flag; the flag stays true once any
        // progress change has run off the FX thread.
        boolean[] offFxThread = new boolean[1];
        Fx.call(() -> {
            ((ProgressBar) programmer.getScene().lookup("#progressBarConfigure")).progressProperty()
                    .addListener((o, was, now) -> offFxThread[0] |= !Platform.isFxApplicationThread());
            return null;
        });

        // Fired before any file name is entered, so the dialog that follows should report the
        // missing image.
        Platform.runLater(() -> ((Button) programmer.getScene().lookup("#buttonConfigure")).fire());
        assertTrue(Fx.closeDialog().contains("Image file is not specified!"));

        // A successful configure is expected to save this file: either its time stamp moves
        // forward or, if it was absent (lastModified 0), it now exists.
        File state = new File(".state/state.json");
        long before = state.lastModified();
        configure(programmer, "image/ES3/bts_config.sof");
        // A successful configure closes the Programmer window, and its label is left at 100%.
        Fx.waitUntil(() -> !programmer.isShowing());
        assertEquals("100%", Fx.call(progress::getText));
        assertFalse(offFxThread[0], "the progress bar was changed off the FX thread");
        assertTrue(state.lastModified() > before || before == 0 && state.exists());

        Window again = openProgrammer();
        Label failed = Fx.call(() -> (Label) again.getScene().lookup("#labelProgress"));
        // A second Programmer is given board.json; a dialog reports the failure, the window still
        // closes, and the label shows Failed!.
        configure(again, "board.json");
        assertTrue(Fx.closeDialog().contains("operation failed"));
        Fx.waitUntil(() -> !again.isShowing());
        assertEquals("Failed!", Fx.call(failed::getText));
    }

    /** Starts the client in its own JVM and closes its window as soon as it shows. */
    public static class CloseOnShow {
        /**
         * Every 200 ms the thread tries again. runLater throws IllegalStateException until the
         * toolkit has started, and the catch swallows it. Once the client stage is showing, a
         * close request is fired at it, as a click on the close box would.
         */
        public static void main(String[] args) {
            Thread closer = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(200);
                        Platform.runLater(() -> Window.getWindows().stream()
                                .filter(w -> w.isShowing() && "System Console Client".equals(((Stage) w).getTitle()))
                                .forEach(w -> w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST))));
                    } catch (IllegalStateException | InterruptedException notYet) {
                        // the toolkit is not up yet
                    }
                }
            });
            // Made a daemon so the endless loop does not keep the JVM alive after launch returns.
            closer.setDaemon(true);
            closer.start();
            Application.launch(AppMain.class, args);
        }
    }

    @Test
    void closingTheWindowEndsTheServer() throws Exception {
        // Uses the running JVM's java binary, or java on the PATH when that is unknown, with the
        // same class path.
        String java = ProcessHandle.current().info().command().orElse("java");
        Process client = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                CloseOnShow.class.getName()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Set<Long> servers = new HashSet<Long>();
        // Polls every 20 ms while the client lives, because the server child may appear and vanish
        // within that time; the set records each pid seen only once.
        while (client.isAlive()) {
            // children, not descendants: the launcher's short-lived subshells carry the same command line
            client.children().filter(p -> p.info().commandLine().orElse("").contains("system-console"))
                    .forEach(p -> servers.add(p.pid()));
            Thread.sleep(20);
        }
        // The client must exit with 0 and exactly one distinct server pid must have been seen.
        // After a second's grace that pid must be gone; an empty Optional, meaning the OS no
        // longer knows the pid, also counts as gone.
        assertEquals(0, client.waitFor());
        assertEquals(1, servers.size());
        Thread.sleep(1000);
        assertFalse(ProcessHandle.of(servers.iterator().next()).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    void theServerPidIsTheOneListeningOnThePortItself() throws Exception {
        ClientApp clientApp = new ClientApp();
        // Port 0 takes a free port, and binding to loopback with a backlog of 1 keeps the socket
        // local to this test.
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // getJavaPID must map the exact listening port back to this JVM's own pid.
            long self = ProcessHandle.current().pid();
            assertEquals(self, clientApp.getJavaPID(listening.getLocalPort()));
            // a port whose digits begin the listening one's is not that socket's
            assertNotEquals(self, clientApp.getJavaPID(listening.getLocalPort() / 10));
        } finally {
            // tearDown runs even when an assertion fails.
            clientApp.tearDown();
        }
    }
}
