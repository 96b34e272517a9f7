/*
 * Dialog button listener that resumes a suspended coroutine with true when clicked.
 */
package org.fensatra.sdk.internal;

import android.content.DialogInterface;

import kotlinx.coroutines.CancellableContinuation;

public final class PositiveClickListener implements DialogInterface.OnClickListener {
   public final CancellableContinuation continuation;

   public PositiveClickListener(CancellableContinuation continuation) {
      this.continuation = continuation;
   }

   /**
    * Both arguments are ignored, so any button given this listener hands true to the waiting
    * caller.
    */
   public final void onClick(DialogInterface dialog, int which) {
      // A successful kotlin.Result is represented by the bare value.
      this.continuation.resumeWith(true);
   }
}
