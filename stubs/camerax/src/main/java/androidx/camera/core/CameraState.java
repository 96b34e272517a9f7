// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

/** Whether the camera is open (bound to a started lifecycle) or closed. */
public final class CameraState {
    public enum Type { CLOSED, OPEN }

    static final CameraState OPEN = new CameraState(Type.OPEN);
    static final CameraState CLOSED = new CameraState(Type.CLOSED);

    private final Type type;

    private CameraState(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
