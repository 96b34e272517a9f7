/*
 * Empty abstract base whose int constructor discards its argument and delegates to the no-argument
 * one.
 */
package org.fensatra.sdk.internal;

public abstract class BaseRecord {
   public BaseRecord() {
   }

   public BaseRecord(int marker) {
      this();
   }
}
