// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.DeviceCamera;

/** Camera2 view of a camera: its id and characteristics. */
public final class Camera2CameraInfo {
    private final DeviceCamera camera;

    private Camera2CameraInfo(DeviceCamera camera) {
        this.camera = camera;
    }

    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        if (!(cameraInfo instanceof DeviceCamera)) {
            throw new IllegalArgumentException("Not a camera of this device: " + cameraInfo);
        }
        return new Camera2CameraInfo((DeviceCamera) cameraInfo);
    }

    public String getCameraId() {
        return camera.getCameraId();
    }

    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        return camera.getCharacteristic(key);
    }
}
