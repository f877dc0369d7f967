package com.intel.bts;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * A Future completed from outside through set, setException or cancel; only the first of these
 * takes effect. get waits in slices and calls push before each one.
 */
public class SimpleFuture<V> implements Future<V> {

    // Using Sync class to extends AbstractQueuedSynchronizer
    // declared as inner class to use it's methods
    private final SimpleFuture<V>.Sync sync;

    public SimpleFuture() {
        sync = new Sync();
    }

    public SimpleFuture(V result) {
        sync = new Sync();
        set(result);
    }

    /**
     * Inner Class of Sync. This support methods of a Synchronizer
     */
    private final class Sync extends AbstractQueuedSynchronizer {
        /**
         * State 0 is pending. READY marks a completion in progress and is not counted as done, so
         * readers never see result before it is stored.
         */
        private static final int READY = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 4;

        private V result;
        private Throwable exception;

        boolean innerIsCancelled() {
            return getState() == CANCELLED;
        }

        boolean innerIsDone() {
            return (getState() & (DONE | CANCELLED)) != 0;
        }

        @Override
        protected int tryAcquireShared(int ignore) {
            // Shared mode: once done, every waiting getter is released at the same time.
            return innerIsDone() ? 1 : -1;
        }

        @Override
        protected boolean tryReleaseShared(int ignore) {
            return true;
        }

        V innerGet() throws InterruptedException, ExecutionException {
            acquireSharedInterruptibly(0);
            if (getState() == CANCELLED) {
                throw new CancellationException();
            }
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }

        V innerGet(long nanosTimeout) throws InterruptedException, ExecutionException, TimeoutException {
            if (!tryAcquireSharedNanos(0, nanosTimeout)) {
                throw new TimeoutException();
            }
            if (getState() == CANCELLED) {
                throw new CancellationException();
            }
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }

        boolean innerSet(V v, Throwable t) {
            // The CAS from 0 lets only one completer in. result and exception are written before
            // setState(DONE), so a reader that acquires sees them.
            if (compareAndSetState(0, READY)) {
                result = v;
                exception = t;
                setState(DONE);
                releaseShared(0);
                done();
                return true;
            }
            return false;
        }

        boolean innerCancel(boolean mayInterruptIfRunning) {
            // Cancel works only from pending, never while a set is in progress;
            // mayInterruptIfRunning is ignored.
            if (compareAndSetState(0, CANCELLED)) {
                releaseShared(0);
                done();
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean isCancelled() {
        return sync.innerIsCancelled();
    }

    @Override
    public boolean isDone() {
        return sync.innerIsDone();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return sync.innerCancel(mayInterruptIfRunning);
    }


    @Override
    public V get() throws InterruptedException, ExecutionException {
        // Already complete: answers without calling push.
        if (isDone()) {
            return sync.innerGet();
        }
        try {
            return getInternal(false, 0);
        }
        catch (TimeoutException e) {
            // Will never happen, but whatever
            // since we specified an untimed request, the
            // only exception possible is InterruptedExeption
            return null;
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so polling slices do not extend it.
        return isDone()
            ? sync.innerGet()
            : getInternal(true, System.nanoTime() + unit.toNanos(timeout));
    }

    private V getInternal(boolean timed, long target) throws InterruptedException, ExecutionException, TimeoutException {
        final long interval = getPushInterval();

        do {
            push();
            // Untimed waits run in ten-second slices with no deadline. A past deadline clamps to
            // 0, so the result is still checked once more.
            long targetDelay = timed
                ? Math.max(target - System.nanoTime(), 0)
                : TEN_SECONDS;

            final long delay = Math.min(targetDelay, interval);

            try {
                return sync.innerGet(delay);
            }
            catch (TimeoutException e) {
                // allow another loop if we've not passed the target
                if (timed && target - System.nanoTime() < 0) {
                    // Thrown only once the deadline has passed; an untimed wait just loops again.
                    throw e;
                }
            }
        } while (true);
    }

    /**
     * Poll the result of the future. This method will be called and then waits for interval duration before
     * polling again. This interval should be set small enough to avoid latency issues.
     * Default implementation does nothing.
     */
    protected void push() {

    }
    private static final long TEN_SECONDS = TimeUnit.SECONDS.toNanos(10L);

    /**
     * Gets the polling interval in nanoseconds.
     * @return Returns the interval to wait between polling the future for a result.
     */
    protected long getPushInterval() {
        // Subclasses can shorten this to call push more often.
        return TEN_SECONDS;
    }

    /**
     * Hook run on the completing thread after waiters are released.
     */
    protected void done() {

    }

    /**
     * Returns false if the future was already completed or cancelled.
     */
    public boolean set(V v) {
        return sync.innerSet(v, null);
    }

    public boolean setException(Throwable t) {
        return sync.innerSet(null, t);
    }
}
