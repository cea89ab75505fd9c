package com.google.common.util.concurrent;

import com.google.common.collect.ImmutableCollection;

/**
 * Output future built from input futures. Guava's AggregateFuture does the work; this class only
 * hands its steps on under the names that x_2 uses.
 */
abstract class o_2 extends AggregateFuture {
   o_2(ImmutableCollection futures, boolean allMustSucceed, boolean collectsValues) {
      super(futures, allMustSucceed, collectsValues);
   }

   // Given each input's value.
   abstract void k(int index, Object value);

   // Called once all inputs are done.
   abstract void n();

   // Releases resources; an override must call this one.
   void v(o_2.a_2 reason) {
      super.releaseResources(AggregateFuture.ReleaseResourcesReason.valueOf(reason.name()));
   }

   // Starts listening to the inputs.
   final void p() {
      this.init();
   }

   final void collectOneValue(int index, Object value) {
      this.k(index, value);
   }

   final void handleAllCompleted() {
      this.n();
   }

   final void releaseResources(AggregateFuture.ReleaseResourcesReason reason) {
      this.v(o_2.a_2.valueOf(reason.name()));
   }

   enum a_2 {
      OUTPUT_FUTURE_DONE,
      ALL_INPUT_FUTURES_PROCESSED
   }
}
