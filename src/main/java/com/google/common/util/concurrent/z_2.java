package com.google.common.util.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs each command on the calling thread and counts the ones in progress, so awaitTermination can
 * wait for commands that started before shutdown.
 */
final class z_2 extends AbstractListeningExecutorService {
   // Lock guarding the running-task count and the shutdown flag.
   private final Object a = new Object();
   // Number of tasks currently running.
   private int b = 0;
   // Whether shutdown has been requested.
   private boolean c = false;

   private void a() {
      synchronized (this.a) {
         // Wake waiters only when the last running command finishes.
         if (--this.b == 0) {
            this.a.notifyAll();
         }
      }
   }

   private void b() {
      synchronized (this.a) {
         // The check and the increment share one lock, so no command can start after shutdown has
         // been seen together with a zero count.
         if (this.c) {
            throw new RejectedExecutionException("Executor already shutdown");
         }
         ++this.b;
      }
   }

   public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      long remainingNanos = unit.toNanos(timeout);
      synchronized (this.a) {
         // The loop also guards against spurious wakeups.
         while (!this.c || this.b != 0) {
            if (remainingNanos <= 0L) {
               return false;
            }

            long start = System.nanoTime();
            TimeUnit.NANOSECONDS.timedWait(this.a, remainingNanos);
            // Charge the time actually waited. For example, with a 100 ms timeout and a wakeup
            // after 30 ms, the next wait is at most 70 ms.
            remainingNanos -= System.nanoTime() - start;
         }
         return true;
      }
   }

   public void execute(Runnable command) {
      this.b();
      try {
         command.run();
      } finally {
         this.a();
      }
   }

   public boolean isShutdown() {
      synchronized (this.a) {
         return this.c;
      }
   }

   public boolean isTerminated() {
      boolean terminated;
      synchronized (this.a) {
         terminated = this.c && this.b == 0;
      }
      return terminated;
   }

   public void shutdown() {
      synchronized (this.a) {
         this.c = true;
         if (this.b == 0) {
            this.a.notifyAll();
         }
      }
   }

   public List shutdownNow() {
      this.shutdown();
      // Commands run inline, so nothing is ever queued and the list is always empty.
      return Collections.emptyList();
   }
}
