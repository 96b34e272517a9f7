package org.fensatra.sdk;

/**
 * Camera-preview lifecycle contract for the auth flow.
 */
public interface CameraPreviewSource {
    /**
     * Declaration order here sets no call order; the interface states no sequencing rule.
     */
    void pause();

    void release();

    void refresh();

    FrameData getLatestFrame();

    void restart();

    void dispose();

    void resume();

    void start();

    void stop();
}
