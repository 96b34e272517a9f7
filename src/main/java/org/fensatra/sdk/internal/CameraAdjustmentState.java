/*
 * Immutable pair of flags for whether focus and exposure are being adjusted, with value equality
 * over both flags.
 */
package org.fensatra.sdk.internal;

public final class CameraAdjustmentState {
   public final boolean adjustingFocus;
   public final boolean adjustingExposure;

   public CameraAdjustmentState(boolean adjustingFocus, boolean adjustingExposure) {
      this.adjustingFocus = adjustingFocus;
      this.adjustingExposure = adjustingExposure;
   }

   /**
    * Labels the flags isAdjustingFocus and isAdjustingExposure, unlike the field names, e.g.
    * CameraAdjustmentState(isAdjustingFocus=true, isAdjustingExposure=false).
    */
   public final String toString() {
      StringBuilder builder = (new StringBuilder()).append("CameraAdjustmentState(isAdjustingFocus=").append(this.adjustingFocus).append(", isAdjustingExposure=");
      builder.append(this.adjustingExposure).append(')');
      return builder.toString();
   }

   public final int hashCode() {
      // Each flag counts as 1 or 0, with focus weighted by 31: (true, false) gives 31, (false,
      // true) 1, both 32 and neither 0, so all four states hash differently.
      int result = this.adjustingFocus ? 1 : 0;
      return result * 31 + (this.adjustingExposure ? 1 : 0);
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CameraAdjustmentState)) {
         return false;
      } else {
         CameraAdjustmentState state = (CameraAdjustmentState)other;
         if (this.adjustingFocus != state.adjustingFocus) {
            return false;
         } else {
            return this.adjustingExposure == state.adjustingExposure;
         }
      }
   }
}
