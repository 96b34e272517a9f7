/*
 * Posted task that, if the activity is still alive, marks the target activity active, stores the
 * enabled flag, refreshes its views and sets its mode to 1 when enabled or 0 otherwise.
 */
package org.fensatra.sdk.internal;

import org.fensatra.sdk.ScanActivity;

public final class ScanFinishRunnable implements Runnable {
   public final ScanActivity activity;
   public final ScanActivity targetActivity;
   public final boolean enabled;

   public ScanFinishRunnable(ScanActivity activity, ScanActivity targetActivity, boolean enabled) {
      this.activity = activity;
      this.targetActivity = targetActivity;
      this.enabled = enabled;
   }

   public final void run() {
      // The liveness check reads activity while every change goes to targetActivity; a run
      // arriving after finish or destroy does nothing.
      if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
         ScanActivity.setActive(this.targetActivity, true);
         ScanActivity.setEnabled(this.targetActivity, this.enabled);
         ScanActivity.updateViews(this.targetActivity);
         ScanActivity.setMode(this.targetActivity, this.enabled ? 1 : 0);
      }

   }
}
