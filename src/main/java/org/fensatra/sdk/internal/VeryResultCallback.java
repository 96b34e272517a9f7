/*
 * Single-method callback taking a VeryResult, so a lambda can implement it.
 */
package org.fensatra.sdk.internal;

import org.fensatra.sdk.VeryResult;

public interface VeryResultCallback {
   public abstract void onResult(VeryResult result);
}
