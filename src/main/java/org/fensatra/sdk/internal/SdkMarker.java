package org.fensatra.sdk.internal;

/**
 * Member-less interface; implementing it adds no methods or behavior.
 */
public interface SdkMarker {
}
