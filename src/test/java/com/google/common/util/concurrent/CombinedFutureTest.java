/*
 * Tests that a CombinedFuture waits for its inputs before running its task and takes its result
 * either from a Callable or from the future an AsyncCallable returns. It also checks that failures
 * and rejections reach the output, and that cancelling with interruption interrupts a running
 * task.
 */
package com.google.common.util.concurrent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CombinedFutureTest {
    /**
     * Returns the cause of the future's failure; fail throws an AssertionError when the future
     * succeeds, so the return null is never reached.
     */
    private static Throwable failure(Future<?> future) throws InterruptedException {
        try {
            future.get();
            fail("expected a failure");
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }

    @Test
    public void callableRunsOnTheExecutorOnceTheInputsAreDone() throws Exception {
        SettableFuture<Integer> input = SettableFuture.create();
        AtomicInteger submitted = new AtomicInteger();
        // Counts each submission and runs it inline, so the test sees exactly when the task is
        // handed over.
        Executor executor = command -> {
            submitted.incrementAndGet();
            command.run();
        };
        CombinedFuture output = new CombinedFuture(ImmutableList.of(input), false, executor, () -> "value");
        assertEquals(0, submitted.get());
        input.set(1);
        assertEquals(1, submitted.get());
        assertEquals("value", output.get());
    }

    @Test
    public void asyncCallableOutputTakesTheReturnedFuturesValue() throws Exception {
        SettableFuture<String> inner = SettableFuture.create();
        // With no inputs the task runs during construction, but the output stays pending until the
        // returned future is set.
        CombinedFuture output = new CombinedFuture(ImmutableList.of(), false, MoreExecutors.directExecutor(), () -> inner);
        assertFalse(output.isDone());
        inner.set("value");
        assertEquals("value", output.get());
    }

    @Test
    public void failuresReachTheOutput() throws Exception {
        IOException cause = new IOException();
        // The thrown ExecutionException is unwrapped, so the output fails with its cause itself.
        assertSame(cause, failure(new CombinedFuture(ImmutableList.of(), false, MoreExecutors.directExecutor(), () -> {
            throw new ExecutionException(cause);
        })));
        // The cast selects the AsyncCallable constructor, and its null result becomes a
        // NullPointerException.
        assertTrue(failure(new CombinedFuture(ImmutableList.of(), false, MoreExecutors.directExecutor(),
                (AsyncCallable<Object>) () -> null)) instanceof NullPointerException);
        // An executor that rejects every command makes the output fail with the rejection instead
        // of throwing from the constructor.
        assertTrue(failure(new CombinedFuture(ImmutableList.of(), false, command -> {
            throw new RejectedExecutionException();
        }, () -> "value")) instanceof RejectedExecutionException);
    }

    @Test
    public void cancellingWithInterruptionInterruptsTheRunningTask() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        // Each command starts its own thread, so the task is still sleeping when cancel(true) is
        // called and the interruption wakes it.
        CombinedFuture output = new CombinedFuture(ImmutableList.of(), false, command -> new Thread(command).start(), () -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return "value";
        });
        assertTrue(started.await(5, SECONDS));
        output.cancel(true);
        assertTrue(interrupted.await(5, SECONDS));
        assertTrue(output.isCancelled());
    }
}
