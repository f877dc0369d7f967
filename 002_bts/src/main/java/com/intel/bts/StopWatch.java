/*
 * Counts elapsed time in steps of a fixed period with a Swing timer. Each tick adds the period to
 * milliSeconds and then calls ring on the caller's callback. start zeroes the count before
 * starting the timer, and javax.swing.Timer delivers ticks on the event dispatch thread.
 */
package com.intel.bts;

public class StopWatch {

    /**
     * A sum of whole periods, not measured wall-clock time.
     */
    private Integer milliSeconds = 0;

    public interface TimerCallback {
        public void ring();
    }

    // -----------------------------------------------------------------
    // StopWatch Constructor
    // -----------------------------------------------------------------
    public StopWatch(int ms, TimerCallback callBack) {
        timer = new javax.swing.Timer(ms, evt -> {
            milliSeconds += ms;
            callBack.ring();
        });
    }

    // -----------------------------------------------------------------
    // start
    // -----------------------------------------------------------------
    public void start() {
        // Zeroing first means a restart counts from the new start.
        milliSeconds = 0;
        timer.start();
    }

    // -----------------------------------------------------------------
    // stop
    // -----------------------------------------------------------------
    public void stop() {
        timer.stop();
    }

    // -----------------------------------------------------------------
    // getMs
    // -----------------------------------------------------------------
    public Integer getMs() {
        return milliSeconds;
    }

    // variable declarations
    // ---------------------------------------------------------------------
    private final javax.swing.Timer timer;


}
