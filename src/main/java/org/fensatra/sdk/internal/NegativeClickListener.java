/*
 * Dialog button listener that resumes a suspended coroutine with false when clicked.
 */
package org.fensatra.sdk.internal;

import android.content.DialogInterface;

import kotlinx.coroutines.CancellableContinuation;

public final class NegativeClickListener implements DialogInterface.OnClickListener {
   public final CancellableContinuation continuation;

   public NegativeClickListener(CancellableContinuation continuation) {
      this.continuation = continuation;
   }

   /**
    * Both arguments are ignored, so any button given this listener hands false to the waiting
    * caller.
    */
   public final void onClick(DialogInterface dialog, int which) {
      // A successful kotlin.Result is represented by the bare value.
      this.continuation.resumeWith(false);
   }
}
