/*
 * Process-wide slot for one Function1 listener, null until set; the volatile field makes a value
 * set on one thread visible to readers on others.
 */
package org.fensatra.sdk.internal;

import kotlin.jvm.functions.Function1;

public abstract class CallbackHolder {
   public static volatile Function1 listener;

   public static Function1 getListener() {
      return listener;
   }

   public static void setListener(Function1 value) {
      listener = value;
   }
}
