/*
 * Unchecked exception holding an HTTP status; status 404 gives the message "native lib download
 * HTTP 404".
 */
package org.fensatra.sdk.internal;

public final class NativeLibDownloadException extends RuntimeException {
   public final int httpStatus;

   public NativeLibDownloadException(int httpStatus) {
      super("native lib download HTTP " + httpStatus);
      this.httpStatus = httpStatus;
   }
}
