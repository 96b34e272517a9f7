/*
 * Empty abstract base; its int constructor ignores the value and just calls the no-argument one.
 */
package org.fensatra.sdk.internal;

public abstract class BaseComponent {
   public BaseComponent() {
   }

   public BaseComponent(int marker) {
      this();
   }
}
