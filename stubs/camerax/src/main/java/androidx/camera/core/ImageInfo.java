// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

/** Metadata of one frame. */
public interface ImageInfo {
    int getRotationDegrees();
}
