package org.fensatra.sdk;

/**
 * Listener for SDK lifecycle events.
 */
public interface SdkEventListener {

    /**
     * Called before the SDK exits, with the result it exits with.
     */
    void onSDKWillExit(VeryResult result);
}
