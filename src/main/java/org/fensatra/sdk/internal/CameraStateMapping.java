/*
 * Table indexed by CameraState.Type ordinal: OPEN maps to 1, and every other type stays 0.
 */
package org.fensatra.sdk.internal;

import androidx.camera.core.CameraState;

public abstract class CameraStateMapping {
   public static final int[] $SwitchMap$androidx$camera$core$CameraState$Type;

   static {
      int[] mapping = new int[CameraState.Type.values().length];

      // If the OPEN constant is missing at run time, the error is swallowed and all entries stay
      // 0.
      try {
         mapping[CameraState.Type.OPEN.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      $SwitchMap$androidx$camera$core$CameraState$Type = mapping;
   }
}
