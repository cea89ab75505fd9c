/*
 * Completes an output future from a single task that runs only once every input future has
 * finished, and never looks at the inputs' values. AggregateFuture calls handleAllCompleted when
 * the inputs are done, and that hands the task to its executor. On success the task either sets
 * the output's value (Callable) or makes the output follow the future it returned (AsyncCallable);
 * on failure it fails or cancels the output. The task field is the state shared across threads:
 * handleAllCompleted and interruptTask only read it, the task itself and releaseResources clear
 * it, and once it is cleared both readers do nothing.
 */
package com.google.common.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Output future whose value comes from a single callable task, never from the input values. The
 * task field is non-null only until the task finishes or this future is done.
 */
final class CombinedFuture extends AggregateFuture {
   // Task that computes the combined result; cleared once it has finished.
   private CombinedFutureInterruptibleTask task;

   /**
    * Builds the output for an AsyncCallable. The task must be assigned before init, because with
    * inputs that are already done (or none, as in the tests) the task runs during construction.
    */
   CombinedFuture(ImmutableCollection futures, boolean allMustSucceed, Executor executor, AsyncCallable callable) {
      super(futures, allMustSucceed, false);
      this.task = new AsyncCallableInterruptibleTask(callable, executor);
      this.init();
   }

   /**
    * Input values are not collected; only the task's result or failure completes this future.
    */
   void collectOneValue(int index, Object value) {
   }

   void handleAllCompleted() {
      // Read task once into a local so that clearing it on another thread between the check and
      // the call cannot cause a NullPointerException.
      CombinedFutureInterruptibleTask task = this.task;
      if (task != null) {
         task.execute();
      }

   }

   void releaseResources(ReleaseResourcesReason reason) {
      super.releaseResources(reason);
      // Dropping the task once the output is done releases the callable, and later calls to
      // handleAllCompleted or interruptTask then do nothing.
      if (reason == ReleaseResourcesReason.OUTPUT_FUTURE_DONE) {
         this.task = null;
      }

   }

   /**
    * Same as the AsyncCallable constructor, except that the callable's own return value becomes
    * the output's value.
    */
   CombinedFuture(ImmutableCollection futures, boolean allMustSucceed, Executor executor, Callable callable) {
      super(futures, allMustSucceed, false);
      this.task = new CallableInterruptibleTask(callable, executor);
      this.init();
   }

   protected void interruptTask() {
      InterruptibleTask task = this.task;
      if (task != null) {
         task.interruptTask();
      }

   }

   /**
    * Runs a plain Callable; whatever it returns, null included, is set directly on the output.
    */
   private final class CallableInterruptibleTask extends CombinedFutureInterruptibleTask<Object> {
      private final Callable callable;

      Object runInterruptibly() throws Exception {
         return this.callable.call();
      }

      String toPendingString() {
         return this.callable.toString();
      }

      void setValue(Object value) {
         CombinedFuture.this.set(value);
      }

      CallableInterruptibleTask(Callable callable, Executor executor) {
         super(executor);
         this.callable = Preconditions.checkNotNull(callable);
      }
   }

   /**
    * Runs an AsyncCallable and makes the output take the eventual result of the future it returns,
    * so the output may stay pending after the task itself has finished.
    */
   private final class AsyncCallableInterruptibleTask
         extends CombinedFutureInterruptibleTask<ListenableFuture> {
      private final AsyncCallable callable;

      String toPendingString() {
         return this.callable.toString();
      }

      ListenableFuture runInterruptibly() throws Exception {
         // A null from call() fails here with a NullPointerException instead of reaching
         // setFuture.
         return Preconditions.checkNotNull(this.callable.call(), "AsyncCallable.call returned null instead of a Future. Did you mean to return immediateFuture(null)? %s", this.callable);
      }

      void setValue(ListenableFuture future) {
         CombinedFuture.this.setFuture(future);
      }

      AsyncCallableInterruptibleTask(AsyncCallable callable, Executor executor) {
         super(executor);
         this.callable = Preconditions.checkNotNull(callable);
      }
   }

   /**
    * Shared base of both tasks: it submits itself to the executor and turns the outcome of
    * runInterruptibly into a completed output.
    */
   private abstract class CombinedFutureInterruptibleTask<T> extends InterruptibleTask<T> {
      private final Executor executor;

      final void afterRanInterruptiblyFailure(Throwable error) {
         // Clearing task first stops interruptTask from reaching a task that has already finished.
         CombinedFuture.this.task = null;
         // An ExecutionException is unwrapped so the output fails with its cause. A cancellation
         // cancels the output without interrupting it instead of failing it.
         if (error instanceof ExecutionException) {
            CombinedFuture.this.setException(((ExecutionException)error).getCause());
         } else {
            if (error instanceof CancellationException) {
               CombinedFuture.this.cancel(false);
               return;
            }

            CombinedFuture.this.setException(error);
         }

      }

      /**
       * Delivers a successful result to the output; its only caller is
       * afterRanInterruptiblySuccess, after task has been cleared.
       */
      abstract void setValue(T value);

      final void afterRanInterruptiblySuccess(T value) {
         // Clear the task before delivering the value, for the same reason as in
         // afterRanInterruptiblyFailure.
         CombinedFuture.this.task = null;
         this.setValue(value);
      }

      /**
       * Reports the output future's state as the task's own, so a task whose output was already
       * cancelled counts as done.
       */
      final boolean isDone() {
         return CombinedFuture.this.isDone();
      }

      // Submits this task to its executor, failing the future if the executor rejects it.
      final void execute() {
         try {
            this.executor.execute(this);
         } catch (RejectedExecutionException e) {
            // A rejected submission fails the output instead of throwing to the caller.
            CombinedFuture.this.setException(e);
         }

      }

      /**
       * A null executor fails here with a NullPointerException, while the output is still being
       * constructed.
       */
      CombinedFutureInterruptibleTask(Executor executor) {
         this.executor = Preconditions.checkNotNull(executor);
      }
   }
}
