// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

/** Aspect ratios a use case may ask for; the device has one 4:3 output. */
public final class AspectRatio {
    public static final int RATIO_4_3 = 0;

    private AspectRatio() {
    }
}
