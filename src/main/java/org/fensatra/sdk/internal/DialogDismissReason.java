package org.fensatra.sdk.internal;

/**
 * Two-constant enum; BUTTON_TAPPED has ordinal 0 and DISMISSED ordinal 1.
 */
public enum DialogDismissReason {
   BUTTON_TAPPED,
   DISMISSED;
}
