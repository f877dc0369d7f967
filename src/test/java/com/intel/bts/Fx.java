package com.intel.bts;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once for the tests and runs code on its thread. */
final class Fx {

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
}
