package com.intel.bts;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the main window in-process as BtsApp.start does (without its System.exit paths), on
 * the stand-in board with a given FPGA design programmed, and closes it again.
 */
final class BoardWindow implements AutoCloseable {

    final BtsView view;

    private BoardWindow(BtsView view) {
        this.view = view;
    }

    /** Programs image/ES3/<design> into the FPGA (device 2) with the stand-in quartus_pgm. */
    static void program(String design) throws Exception {
        String quartus = System.getenv("QUARTUS_ROOTDIR");
        Process p = new ProcessBuilder(quartus + File.separator + "bin" + File.separator + "quartus_pgm",
                "-c", "1", "-m", "JTAG", "-o", "P;image/ES3/" + design + "@2")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException("quartus_pgm failed for " + design);
    }

    /** Programs the design, opens the main window (mode PRO if pro) and waits for its modules. */
    static BoardWindow open(String design, boolean pro) throws Exception {
        program(design);
        BtsApp.appType = pro ? BtsApp.AppType.PRO : BtsApp.AppType.BTS;
        BtsView view = Fx.call(() -> {
            BtsView v = new BtsView(new BtsApp());
            v.initialize();
            return v;
        });
        BoardWindow w = new BoardWindow(view);
        w.waitFor(() -> view.bvController != null
                && view.bvController.textAreaMain.getText().startsWith("Detected"), 60);
        return w;
    }

    /** Polls the condition on the FX thread until it holds; fails after the timeout. */
    void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        waitFor(condition, seconds, () -> "");
    }

    /** As waitFor, with what state shows (read on the FX thread) in the failure message. */
    void waitFor(BooleanSupplier condition, int seconds, java.util.concurrent.Callable<String> state)
            throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!Fx.call(condition::getAsBoolean)) {
            if (System.nanoTime() > end)
                throw new AssertionError("condition not met in " + seconds + " s: " + Fx.call(state));
            Thread.sleep(100);
        }
    }

    <T> T fx(java.util.concurrent.Callable<T> code) throws Exception {
        return Fx.call(code);
    }

    @Override
    public void close() throws Exception {
        Fx.call(() -> {
            view.closeConnections();
            for (Window w : Window.getWindows().toArray(new Window[0]))
                if (w instanceof Stage)
                    ((Stage) w).close();
            return null;
        });
    }
}
