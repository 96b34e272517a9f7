// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import java.nio.ByteBuffer;

/** One YUV_420_888 frame; the next frame comes only after close(). */
public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();

    @Override
    void close();

    /** One plane (Y, U or V) of the frame. */
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
