/*
 * Once-per-second tick: updates the resend button, then reposts itself while ResendCooldown still
 * reports cooldown left for the activity's email. The cooldown lookup, not the activity, decides
 * when it stops.
 */
package org.fensatra.sdk.internal;

import org.fensatra.sdk.EmailVerifyActivity;

public final class EmailVerifyCountdownRunnable implements Runnable {
   public final EmailVerifyActivity activity;

   public EmailVerifyCountdownRunnable(EmailVerifyActivity activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.updateResendButton();
      if (ResendCooldown.getRemainingCooldownSeconds(this.activity.email) > 0) {
         this.activity.handler.postDelayed(this, 1000L);
      }

   }
}
