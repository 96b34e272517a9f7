// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

/** A bound camera. */
public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
