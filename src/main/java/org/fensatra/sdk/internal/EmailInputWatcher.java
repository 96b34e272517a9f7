/*
 * After every edit of the field, refreshes the activity's resend label and restarts the one-second
 * resend ticker if seconds remain.
 */
package org.fensatra.sdk.internal;

import android.text.Editable;
import android.text.TextWatcher;

import org.fensatra.sdk.EmailInputActivity;

public final class EmailInputWatcher implements TextWatcher {
   public final EmailInputActivity activity;

   public EmailInputWatcher(EmailInputActivity activity) {
      this.activity = activity;
   }

   /**
    * Both pre-change hooks do nothing; all work happens once the edit is applied.
    */
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   public final void onTextChanged(CharSequence text, int start, int before, int count) {
   }

   public final void afterTextChanged(Editable editable) {
      this.activity.refreshResendLabel();
      // Removing pending posts of the ticker first keeps repeated edits from queuing several
      // copies of it at once.
      this.activity.handler.removeCallbacks(this.activity.resendTicker);
      if (this.activity.getRemainingSeconds() > 0) {
         this.activity.handler.postDelayed(this.activity.resendTicker, 1000L);
      }

   }
}
