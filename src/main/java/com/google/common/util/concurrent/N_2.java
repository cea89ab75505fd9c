package com.google.common.util.concurrent;

/**
 * Task whose thread can be interrupted. Guava's InterruptibleTask does the work; this class only
 * hands its steps on under the names that x_2 uses.
 */
abstract class N_2 extends InterruptibleTask {
   // Called with the error when f fails.
   abstract void a(Throwable error);

   // Called with the result when f succeeds.
   abstract void b(Object value);

   // Interrupts the thread running this task.
   final void c() {
      this.interruptTask();
   }

   // Whether the output is already done; the task then does not run.
   abstract boolean d();

   // Computes the result.
   abstract Object f() throws Exception;

   // Describes the task while it is pending.
   abstract String g();

   final boolean isDone() {
      return this.d();
   }

   final Object runInterruptibly() throws Exception {
      return this.f();
   }

   final void afterRanInterruptiblySuccess(Object result) {
      this.b(result);
   }

   final void afterRanInterruptiblyFailure(Throwable error) {
      this.a(error);
   }

   final String toPendingString() {
      return this.g();
   }
}
