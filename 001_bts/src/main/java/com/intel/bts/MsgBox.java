/*
 * Shows modal JavaFX alerts of the warning, error, information, confirmation and exception kinds.
 * Every public dialog goes through onFxThread. When the caller is already on the FX application
 * thread, onFxThread runs the dialog-building callable directly. Otherwise it posts the callable
 * with Platform.runLater and blocks the caller until the user closes the dialog. alertBox builds
 * the Alert that all of them show.
 */
package com.intel.bts;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Modal message dialogs. A dialog asked for off the FX thread is shown on it, and the caller waits.
 */
public class MsgBox {

    public static void warnDialog(String title, String text) {
        warnDialog(title, null, null, text);
    }

    public static void warnDialog(String title, Window owner, String header, String text) {
        showDialog(AlertType.WARNING, title, owner, header, text);
    }

    public static void errDialog(String title, String text) {
        errDialog(title, null, null, text);
    }

    public static void errDialog(String title, Window owner, String header, String text) {
        showDialog(AlertType.ERROR, title, owner, header, text);
    }

    public static void infoDialog(String title, String text) {
        showDialog(AlertType.INFORMATION, title, null, null, text);
    }

    /**
     * @return true when the user answers OK
     */
    public static boolean confirmDialog(String title, String text) {
        return onFxThread(() -> {
            Alert alert = alertBox(AlertType.CONFIRMATION, title, null, text);
            Optional<ButtonType> result = alert.showAndWait();
            // An empty Optional, meaning the dialog was closed without a button, counts as false,
            // as does any button other than OK.
            return result.isPresent() && result.get() == ButtonType.OK;
        });
    }

    public static void exceptDialog(String title, Window owner, String header, Exception ex) {
        // The stack trace is rendered to text on the calling thread before the handoff, so the
        // lambda only reads a finished string.
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        onFxThread(() -> {
            Alert alert = alertBox(AlertType.ERROR, title, header, ex.getMessage());
            alert.initOwner(owner);
            TextArea textArea = new TextArea(trace.toString());
            textArea.setEditable(false);
            // The trace goes in the expandable area, which stays hidden until the user expands the
            // dialog; the content text shows only the exception's message.
            alert.getDialogPane().setExpandableContent(new VBox(new Label("The exception stacktrace was:"), textArea));
            alert.showAndWait();
            return null;
        });
    }

    /**
     * Builds an alert without showing it.
     */
    public static Alert alertBox(AlertType type, String title, String header, String text) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(text);
        return alert;
    }

    private static void showDialog(AlertType type, String title, Window owner, String header, String text) {
        onFxThread(() -> {
            Alert alert = alertBox(type, title, header, text);
            // initOwner has to run before showAndWait; a null owner leaves the alert unowned.
            alert.initOwner(owner);
            alert.showAndWait();
            return null;
        });
    }

    private static <T> T onFxThread(java.util.concurrent.Callable<T> dialog) {
        try {
            if (Platform.isFxApplicationThread()) {
                return dialog.call();
            }
            // The FutureTask is both the Runnable handed to runLater and the Future the caller
            // blocks on, so it carries the dialog's return value or exception back across threads.
            FutureTask<T> task = new FutureTask<T>(dialog);
            Platform.runLater(task);
            return task.get();
        } catch (Exception ex) {
            AppMain.myLogger.severe(ex.toString());
            return null;
        }
    }
}
