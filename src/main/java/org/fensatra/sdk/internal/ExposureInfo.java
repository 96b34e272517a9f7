/*
 * Immutable ISO and exposure-time pair with value equality over both.
 */
package org.fensatra.sdk.internal;

public final class ExposureInfo {
   public final int iso;
   public final long exposureNanos;

   /**
    * The argument order, exposure time first and ISO second, is the reverse of the field and
    * toString order; an int passed first widens to long, so a swap still compiles.
    */
   public ExposureInfo(long exposureNanos, int iso) {
      this.iso = iso;
      this.exposureNanos = exposureNanos;
   }

   public final String toString() {
      StringBuilder builder = (new StringBuilder()).append("ExposureInfo(iso=").append(this.iso).append(", exposureNanos=");
      builder.append(this.exposureNanos).append(')');
      return builder.toString();
   }

   /**
    * Takes ISO times 31 plus Long.hashCode of the exposure, which XORs its high and low halves:
    * iso 100 with 0 ns gives 3100.
    */
   public final int hashCode() {
      return Integer.hashCode(this.iso) * 31 + Long.hashCode(this.exposureNanos);
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ExposureInfo)) {
         return false;
      } else {
         ExposureInfo info = (ExposureInfo)other;
         if (this.iso != info.iso) {
            return false;
         } else {
            return this.exposureNanos == info.exposureNanos;
         }
      }
   }
}
