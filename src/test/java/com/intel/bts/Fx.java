package com.intel.bts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Starts the JavaFX toolkit once for the tests, runs code on its thread and finds its windows; gives
 * the stand-in board's I2C devices back what a test found in them.
 */
public final class Fx {

    /** Where the stand-in keeps the bytes of the board's I2C devices; without it they hold board.json's. */
    private static final Path I2C_STATE = Path.of(".state", "i2c.json");

    static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit for all tests
        }
        Platform.setImplicitExit(false);
    }

    static <T> T call(Callable<T> code) throws Exception {
        start();
        FutureTask<T> task = new FutureTask<T>(code);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        waitUntil(condition, 60);
    }

    /** Polls the condition on the FX thread until it holds; fails after the timeout. */
    static void waitUntil(BooleanSupplier condition, int seconds) throws Exception {
        poll(() -> call(condition::getAsBoolean), seconds);
    }

    static void poll(Callable<Boolean> done) throws Exception {
        poll(done, 60);
    }

    /** Polls off the FX thread until done holds; fails after the timeout. */
    static void poll(Callable<Boolean> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a showing window that matches. */
    static Window waitForWindow(Predicate<Window> match) throws Exception {
        Window[] found = new Window[1];
        waitUntil(() -> {
            found[0] = Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && match.test(w)).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a message dialog, answers it with OK and returns its header and text. */
    static String closeDialog() throws Exception {
        return answerDialog(ButtonType.OK);
    }

    static String answerDialog(ButtonType answer) throws Exception {
        Window dialog = waitForWindow(w -> w.getScene().getRoot() instanceof DialogPane);
        return call(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            String text = pane.getHeaderText() + "\n" + pane.getContentText();
            ((Button) pane.lookupButton(answer)).fire();
            return text;
        });
    }

    /** Ends the system-console servers this JVM started. */
    static void endServers() {
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("system-console"))
                .forEach(ProcessHandle::destroy);
    }

    /** Starts a test that writes the board's I2C devices on board.json's contents; returns those it found. */
    public static byte[] boardFileI2c() throws Exception {
        byte[] found = Files.exists(I2C_STATE) ? Files.readAllBytes(I2C_STATE) : null;
        Files.deleteIfExists(I2C_STATE);
        return found;
    }

    /** Ends the servers, then gives the board's I2C devices back the contents boardFileI2c found. */
    public static void giveBackI2c(byte[] found) throws Exception {
        endServers();
        poll(() -> !MainWindowBase.serverRunning());
        if (found == null)
            Files.deleteIfExists(I2C_STATE);
        else
            Files.write(I2C_STATE, found);
    }
}
