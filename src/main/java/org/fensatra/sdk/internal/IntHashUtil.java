/*
 * One polynomial hashing step, (hash of value + accumulator) * multiplier, e.g. (2 + 31) * 31 =
 * 1023; overflow wraps.
 */
package org.fensatra.sdk.internal;

public abstract class IntHashUtil {
   public static int combineIntHash(int value, int accumulator, int multiplier) {
      return (Integer.hashCode(value) + accumulator) * multiplier;
   }
}
