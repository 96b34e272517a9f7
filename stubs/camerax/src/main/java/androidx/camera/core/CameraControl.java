// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Torch and focus control of a bound camera. */
public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action);

    ListenableFuture<Void> cancelFocusAndMetering();
}
