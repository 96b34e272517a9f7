/*
 * Callback interface of seven abstract methods for status, progress, errors, per-frame and final
 * results, completion and count updates; an implementer must define all seven.
 */
package org.fensatra.sdk.internal;

public interface ScanEventListener {
   public abstract void onStatusChanged(int status);

   public abstract void onProgress(int progress);

   public abstract void onError(int error);

   public abstract void onFrameResult(int first, int second, int third, int fourth, long[] values);

   public abstract void onComplete();

   public abstract void onFinalResult(int first, int second, int third, boolean flag, long[] values);

   public abstract void onCountUpdated(int first, int second);
}
