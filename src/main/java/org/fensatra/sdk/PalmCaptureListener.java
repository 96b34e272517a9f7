package org.fensatra.sdk;

/**
 * Listener for palm-capture state changes.
 */
public interface PalmCaptureListener {
    void onFlashRequest(int request);

    void onOverlaySideUpdate(int side);

    void onWrongSideDetected(int correctSide);

    /**
     * All four ints and the touch points arrive in one call, so implementations receive them
     * together.
     */
    void onAdjustmentUpdate(
        int adjustment,
        int scanSide,
        int needSide,
        int gesture,
        long[] touchPoints
    );

    void onRefocusRequest();

    void onGestureUpdate(int gesture, int scanSide, int needSide, boolean isGesture, long[] touchPoints);

    void onImageSizeUpdate(int width, int height);
}
