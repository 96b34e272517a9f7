// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import android.graphics.Bitmap;

/** Preview use case: hands the upright camera picture to its surface provider. */
public final class Preview extends UseCase {
    /** Receives the picture the camera sees, upright; called on the camera thread. */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    volatile SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        /** The device has one 4:3 output. */
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
