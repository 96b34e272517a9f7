// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CompletedFuture;
import androidx.camera.core.DeviceCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Collections;
import java.util.List;

/** The process's camera provider: binds use cases of the device's camera to a lifecycle. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new CompletedFuture<>(INSTANCE);
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        return Collections.singletonList(DeviceCamera.BACK);
    }

    /** Main thread. Throws IllegalArgumentException when the selector accepts no camera. */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        List<CameraInfo> cameras = cameraSelector.filter(getAvailableCameraInfos());
        if (cameras.isEmpty()) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        DeviceCamera camera = (DeviceCamera) cameras.get(0);
        camera.bind(lifecycleOwner, useCases);
        return camera;
    }

    /** Main thread. */
    public void unbindAll() {
        DeviceCamera.BACK.unbindAll();
    }
}
