/*
 * Immutable holder of one telemetry flag, whose equality, hash and string form all rest on that
 * flag alone.
 */
package org.fensatra.sdk.internal;

public final class LivenessConfig {
   public final boolean sendTelemetry;

   public LivenessConfig(boolean sendTelemetry) {
      this.sendTelemetry = sendTelemetry;
   }

   public final boolean getSendTelemetry() {
      return this.sendTelemetry;
   }

   public final String toString() {
      // Prints, for example, LivenessConfig(sendTelemetry=true).
      return "LivenessConfig(sendTelemetry=" + this.sendTelemetry + ')';
   }

   /**
    * true hashes to 1 and false to 0, so equal configs always share a hash.
    */
   public final int hashCode() {
      return this.sendTelemetry ? 1 : 0;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LivenessConfig)) {
         return false;
      } else {
         LivenessConfig config = (LivenessConfig)other;
         return this.sendTelemetry == config.sendTelemetry;
      }
   }
}
