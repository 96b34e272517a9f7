// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

/** A use case that can be bound to the camera. */
public abstract class UseCase {
    UseCase() {
    }
}
