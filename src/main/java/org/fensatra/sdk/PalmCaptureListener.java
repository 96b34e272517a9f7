package org.fensatra.sdk;

/**
 * Listener for palm-capture state changes.
 */
public interface PalmCaptureListener {
    void onFlashRequest(int on);

    void onOverlaySideUpdate(int side);

    void onWrongSideDetected(int correctSide);

    /**
     * All four ints and the rects array arrive in one call, so implementations receive them
     * together.
     */
    void onAdjustmentUpdate(
        int points,
        int orientation,
        int fromPose,
        int toPose,
        long[] rects
    );

    void onRefocusRequest();

    void onGestureUpdate(int left, int top, int right, boolean bottom, long[] flags);

    void onImageSizeUpdate(int width, int height);
}
