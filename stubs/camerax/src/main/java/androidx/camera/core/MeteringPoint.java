// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

/** A point of the camera frame, in normalised coordinates (0..1). */
public final class MeteringPoint {
    final float x;
    final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
