/*
 * String form of the polynomial hash step, (value.hashCode() + accumulator) * multiplier; a null
 * value throws NullPointerException.
 */
package org.fensatra.sdk.internal;

public abstract class StringHashUtil {
   public static int combineStringHash(String value, int accumulator, int multiplier) {
      return (value.hashCode() + accumulator) * multiplier;
   }
}
