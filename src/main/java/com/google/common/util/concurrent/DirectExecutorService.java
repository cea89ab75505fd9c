/*
 * Executor service that runs each command inline on the caller's thread while a lock-guarded
 * counter tracks the commands in progress. execute brackets every command with startTask and
 * endTask. shutdown only stops new commands; termination means shutdown together with a zero
 * count, and awaitTermination waits for that on the lock's monitor.
 */
package com.google.common.util.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs each command on the calling thread and counts the ones in progress, so awaitTermination can
 * wait for commands that started before shutdown.
 */
final class DirectExecutorService extends AbstractListeningExecutorService {
   // Lock guarding the running-task count and the shutdown flag.
   private final Object lock = new Object();
   // Number of tasks currently running.
   private int runningTasks = 0;
   // Whether shutdown has been requested.
   private boolean shutdown = false;

   /**
    * Must follow a successful startTask, or the count could drop below zero.
    */
   private void endTask() {
      synchronized (this.lock) {
         // Wake waiters only when the last running command finishes.
         if (--this.runningTasks == 0) {
            this.lock.notifyAll();
         }
      }
   }

   private void startTask() {
      synchronized (this.lock) {
         // The check and the increment share one lock, so no command can start after shutdown has
         // been seen together with a zero count.
         if (this.shutdown) {
            throw new RejectedExecutionException("Executor already shutdown");
         }
         ++this.runningTasks;
      }
   }

   /**
    * A zero or negative timeout returns false at once unless the executor is already terminated.
    */
   public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      long remainingNanos = unit.toNanos(timeout);
      synchronized (this.lock) {
         // The loop also guards against spurious wakeups.
         while (!this.shutdown || this.runningTasks != 0) {
            if (remainingNanos <= 0L) {
               return false;
            }

            long start = System.nanoTime();
            TimeUnit.NANOSECONDS.timedWait(this.lock, remainingNanos);
            // Charge the time actually waited. For example, with a 100 ms timeout and a wakeup
            // after 30 ms, the next wait is at most 70 ms.
            remainingNanos -= System.nanoTime() - start;
         }
         return true;
      }
   }

   /**
    * startTask sits outside the try, so a rejection after shutdown throws before the command runs
    * and skips the finally; once started, the finally decrements the count even if the command
    * throws.
    */
   public void execute(Runnable command) {
      this.startTask();
      try {
         command.run();
      } finally {
         this.endTask();
      }
   }

   public boolean isShutdown() {
      synchronized (this.lock) {
         return this.shutdown;
      }
   }

   public boolean isTerminated() {
      synchronized (this.lock) {
         return this.shutdown && this.runningTasks == 0;
      }
   }

   public void shutdown() {
      synchronized (this.lock) {
         this.shutdown = true;
         // Waiters are woken here only when nothing is running; otherwise the last endTask wakes
         // them.
         if (this.runningTasks == 0) {
            this.lock.notifyAll();
         }
      }
   }

   public List shutdownNow() {
      this.shutdown();
      // Commands run inline, so nothing is ever queued and the list is always empty.
      return Collections.emptyList();
   }
}
