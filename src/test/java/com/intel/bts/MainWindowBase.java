package com.intel.bts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Opens the BtsApp main window (no -mode or -mode pro) in-process on the stand-in board, as
 * BtsApp.start does after its checks (without its System.exit paths), and closes it after each test.
 */
abstract class MainWindowBase {

    BtsView view;

    @BeforeAll
    static void boardWithItsInitialDesigns() throws Exception {
        Fx.start();
        // the stand-in keeps the programmed designs here; without it the board has board.json's
        Files.deleteIfExists(Path.of(".state", "state.json"));
    }

    @AfterEach
    void tearDown() throws Exception {
        BtsApp.appType = BtsApp.AppType.BTS;
        BtsView.chipVersion = "ES3";
        if (view != null)
            Fx.call(() -> { view.closeConnections(); return null; });
        Fx.call(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0]))
                if (w instanceof Stage)
                    ((Stage) w).close();
            return null;
        });
        view = null;
    }

    // ---------------------------------------------------------------- helpers

    /** Runs code on the FX thread without waiting (for handlers that block in showAndWait). */
    static void later(Callable<?> code) {
        Platform.runLater(() -> {
            try {
                code.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /** The showing window whose scene holds a node with this id. */
    static Stage window(String id) throws Exception {
        return (Stage) Fx.waitForWindow(w -> w instanceof Stage && w.getScene().lookup(id) != null);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Stage stage, String id) throws Exception {
        if (Platform.isFxApplicationThread())
            return (T) stage.getScene().lookup(id);
        return Fx.call(() -> (T) stage.getScene().lookup(id));
    }

    static void fire(Stage stage, String id) throws Exception {
        Fx.call(() -> { ((Button) stage.getScene().lookup(id)).fire(); return null; });
    }

    /** Waits for a showing MsgBox dialog whose header or text contains the words. */
    static DialogPane dialog(String words) throws Exception {
        DialogPane[] found = new DialogPane[1];
        Fx.waitUntil(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane p = (DialogPane) w.getScene().getRoot();
                    if ((p.getHeaderText() + " " + p.getContentText()).contains(words)) {
                        found[0] = p;
                        return true;
                    }
                }
            return false;
        }, 40);
        return found[0];
    }

    /** Waits for the dialog, answers it and returns its header and text. */
    static String answer(String words, ButtonType button) throws Exception {
        DialogPane p = dialog(words);
        return Fx.call(() -> {
            ((Button) p.lookupButton(button)).fire();
            return p.getHeaderText() + " " + p.getContentText();
        });
    }

    /** Constructs what BtsApp.start constructs after its checks and opens the main window. */
    BtsView open(BtsApp.AppType mode) throws Exception {
        BtsApp.appType = mode;
        BtsApp app = new BtsApp();
        app.chip = "ES3";
        app.board = "Rev D";
        app.quartus = "20.1";
        view = Fx.call(() -> {
            BtsView v = new BtsView(app);
            v.initialize();
            return v;
        });
        Fx.waitUntil(() -> view.bvController != null && text().startsWith("Detected"), 60);
        return view;
    }

    String text() {
        return view.bvController.textAreaMain.getText();
    }

    String status() {
        // changeConnectionStatusDisplay swaps the label's id for its CSS rule
        Node label = view.sceneMain.lookup("#labelConnectedStatus");
        if (label == null)
            label = view.sceneMain.lookup("#labelDisconnectedStatus");
        return ((Label) label).getText();
    }

    boolean tabEnabled(int index) {
        return !view.bvController.tabPaneMain.getTabs().get(index).isDisable();
    }

    /**
     * Fires a menu item's handler (it blocks in the Programmer window), starts programming there
     * and waits for the restart (a new connection) to detect the design.
     */
    void configure(String designText, Callable<?> menuItem) throws Exception {
        ClientApp before = view.clientApp;
        later(menuItem);
        fire(window("#buttonConfigure"), "#buttonConfigure");
        Fx.waitUntil(() -> view.clientApp != before && text().equals("Detected " + designText + " on FPGA."), 60);
    }

    static boolean serverRunning() {
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains("system-console"));
    }
}
