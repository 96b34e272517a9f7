/*
 * Self-rescheduling tick. Each run refreshes the activity's resend label, then reposts itself on
 * the activity's handler one second later while getRemainingSeconds is above zero, so the last run
 * is the one that finds zero left.
 */
package org.fensatra.sdk.internal;

import org.fensatra.sdk.EmailInputActivity;

public final class EmailCountdownRunnable implements Runnable {
   public final EmailInputActivity activity;

   public EmailCountdownRunnable(EmailInputActivity activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.refreshResendLabel();
      if (this.activity.getRemainingSeconds() > 0) {
         this.activity.handler.postDelayed(this, 1000L);
      }

   }
}
