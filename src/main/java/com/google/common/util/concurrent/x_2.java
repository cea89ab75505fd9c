package com.google.common.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Output future whose value comes from a single callable task, never from the input values. m is
 * non-null only until the task finishes or this future is done.
 */
final class x_2 extends AggregateFuture {
   // Task that computes the combined result; cleared once it has finished.
   private x_2.c m;

   x_2(ImmutableCollection futures, boolean flag, Executor executor, AsyncCallable callable) {
      super(futures, flag, false);
      this.m = new x_2.a_2(callable, executor);
      this.init();
   }

   /**
    * Input values are not collected; only the task's result or failure completes this future.
    */
   void collectOneValue(int index, Object value) {
   }

   void handleAllCompleted() {
      // Read m once into a local so that clearing it on another thread between the check and the
      // call cannot cause a NullPointerException.
      x_2.c task = this.m;
      if (task != null) {
         task.j();
      }

   }

   void releaseResources(ReleaseResourcesReason reason) {
      super.releaseResources(reason);
      // Dropping the task once the output is done releases the callable, and later calls to
      // handleAllCompleted or interruptTask then do nothing.
      if (reason == ReleaseResourcesReason.OUTPUT_FUTURE_DONE) {
         this.m = null;
      }

   }

   x_2(ImmutableCollection futures, boolean flag, Executor executor, Callable callable) {
      super(futures, flag, false);
      this.m = new x_2.b_2(callable, executor);
      this.init();
   }

   protected void interruptTask() {
      InterruptibleTask task = this.m;
      if (task != null) {
         task.interruptTask();
      }

   }

   private final class b_2 extends x_2.c {
      private final Callable e;

      Object runInterruptibly() throws Exception {
         return this.e.call();
      }

      String toPendingString() {
         return this.e.toString();
      }

      void k(Object value) {
         x_2.this.set(value);
      }

      b_2(Callable callable, Executor executor) {
         super(executor);
         this.e = Preconditions.checkNotNull(callable);
      }
   }

   private final class a_2 extends x_2.c {
      private final AsyncCallable e;

      String toPendingString() {
         return this.e.toString();
      }

      void k(Object value) {
         this.m((ListenableFuture)value);
      }

      ListenableFuture runInterruptibly() throws Exception {
         // A null from call() fails here with a NullPointerException instead of reaching
         // setFuture.
         return Preconditions.checkNotNull(this.e.call(), "AsyncCallable.call returned null instead of a Future. Did you mean to return immediateFuture(null)? %s", this.e);
      }

      void m(ListenableFuture future) {
         x_2.this.setFuture(future);
      }

      a_2(AsyncCallable callable, Executor executor) {
         super(executor);
         this.e = Preconditions.checkNotNull(callable);
      }
   }

   private abstract class c extends InterruptibleTask {
      private final Executor c;

      final void afterRanInterruptiblyFailure(Throwable error) {
         // Clearing m first stops interruptTask from reaching a task that has already finished.
         x_2.this.m = null;
         // An ExecutionException is unwrapped so the output fails with its cause. A cancellation
         // cancels the output without interrupting it instead of failing it.
         if (error instanceof ExecutionException) {
            x_2.this.setException(((ExecutionException)error).getCause());
         } else {
            if (error instanceof CancellationException) {
               x_2.this.cancel(false);
               return;
            }

            x_2.this.setException(error);
         }

      }

      abstract void k(Object value);

      final void afterRanInterruptiblySuccess(Object value) {
         // Clear the task before delivering the value, for the same reason as in
         // afterRanInterruptiblyFailure.
         x_2.this.m = null;
         this.k(value);
      }

      final boolean isDone() {
         return x_2.this.isDone();
      }

      // Submits this task to its executor, failing the future if the executor rejects it.
      final void j() {
         try {
            this.c.execute(this);
         } catch (RejectedExecutionException e) {
            // A rejected submission fails the output instead of throwing to the caller.
            x_2.this.setException(e);
         }

      }

      c(Executor executor) {
         this.c = Preconditions.checkNotNull(executor);
      }
   }
}
