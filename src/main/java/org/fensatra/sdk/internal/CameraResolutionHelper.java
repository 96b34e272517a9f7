package org.fensatra.sdk.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Size;

public final class CameraResolutionHelper {
   // Picks a smaller resolution on devices with little total memory.
   public static final Size selectPreviewSize(Context context) {
      // A null or unexpected service falls back to the largest size, 1280x960.
      Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager manager;
      if (service instanceof ActivityManager) {
         manager = (ActivityManager)service;
      } else {
         manager = null;
      }

      Size size;
      if (manager == null) {
         size = new Size(1280, 960);
      } else {
         ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
         manager.getMemoryInfo(info);
         // Integer division by 2^20 rounds down to whole MiB, and the bounds are inclusive. For
         // example, 1024 MiB gives 640x480 and 1536 MiB gives 800x600.
         long totalMegabytes = info.totalMem / 1048576L;
         if (totalMegabytes <= 1024L) {
            size = new Size(640, 480);
         } else if (totalMegabytes <= 2048L) {
            size = new Size(800, 600);
         } else {
            size = new Size(1280, 960);
         }
      }

      return size;
   }
}
