/*
 * Tests that commands run on the calling thread and are rejected after shutdown, and that
 * awaitTermination waits for a command that was already running when shutdown was called.
 */
package com.google.common.util.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DirectExecutorServiceTest {
    @Test
    public void commandRunsOnTheCallingThread() {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        new DirectExecutorService().execute(() -> ranOn.set(Thread.currentThread()));
        assertSame(Thread.currentThread(), ranOn.get());
    }

    @Test(expected = RejectedExecutionException.class)
    public void commandAfterShutdownIsRejected() {
        DirectExecutorService executor = new DirectExecutorService();
        executor.shutdown();
        executor.execute(() -> { });
    }

    @Test
    public void awaitTerminationWaitsForTheRunningCommand() throws Exception {
        DirectExecutorService executor = new DirectExecutorService();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The command runs on another thread and blocks on the release latch, keeping the running
        // count at one.
        new Thread(() -> executor.execute(() -> {
            running.countDown();
            Uninterruptibles.awaitUninterruptibly(release);
        })).start();
        assertTrue(running.await(5, SECONDS));
        executor.shutdown();
        // Shutdown alone is not termination while the command is still running, so the short wait
        // times out.
        assertFalse(executor.awaitTermination(20, MILLISECONDS));
        assertFalse(executor.isTerminated());
        release.countDown();
        // Releasing the command lets endTask drop the count to zero and wake the waiting call.
        assertTrue(executor.awaitTermination(5, SECONDS));
        assertTrue(executor.isTerminated());
    }
}
