package org.fensatra.sdk.internal;

public abstract class OrdinalUtil {
   /**
    * Shifts a 1-based value down by one, for example 3 to 2. Negative values are shifted too,
    * for example -1 to -2.
    */
   public static int ordinalMinusOne(int ordinal) {
      if (ordinal != 0) {
         return ordinal - 1;
      }
      // Zero is not a valid value here.
      throw new NullPointerException();
   }
}
