// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.SizeF;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's one camera: back-facing, id "0", focal length 4.2 mm on a 5.6 × 4.2 mm sensor.
 * Bound use cases get frames while the owner's lifecycle is at least STARTED. The torch and focus
 * calls are recorded; the getters are for the host.
 */
public final class DeviceCamera implements Camera, CameraInfo, CameraControl {
    public static final DeviceCamera BACK = new DeviceCamera();

    private final MutableLiveData<CameraState> cameraState = new MutableLiveData<>(CameraState.CLOSED);
    private DeviceSession session;
    private volatile boolean torchOn;
    private final AtomicInteger focusRequests = new AtomicInteger();
    private volatile PointF lastFocusPoint;

    private DeviceCamera() {
    }

    public String getCameraId() {
        return "0";
    }

    /** The value of a camera characteristic, or null when the device does not report it. */
    @SuppressWarnings("unchecked")
    public <T> T getCharacteristic(CameraCharacteristics.Key<T> key) {
        if (key.getName().equals(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS.getName())) {
            return (T) new float[] {4.2f};
        }
        if (key.getName().equals(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE.getName())) {
            return (T) new SizeF(5.6f, 4.2f);
        }
        return null;
    }

    /**
     * Binds use cases to the owner's lifecycle, taking the camera from an earlier binding; frames
     * are read from the picture set now, and again when it changes.
     */
    public void bind(LifecycleOwner owner, UseCase... useCases) {
        checkMainThread();
        DeviceFrames frames = DeviceFrames.load();
        unbindAll();
        session = new DeviceSession(this, owner, useCases, frames);
        session.open();
    }

    public void unbindAll() {
        checkMainThread();
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /** Called by the session when it starts or stops delivering; a closed camera has no torch. */
    void setOpen(boolean open) {
        cameraState.postValue(open ? CameraState.OPEN : CameraState.CLOSED);
        if (!open) {
            torchOn = false;
        }
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public int getFocusRequests() {
        return focusRequests.get();
    }

    /** The normalised point of the last focus request, or null after a cancel. */
    public PointF getLastFocusPoint() {
        return lastFocusPoint;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public int getLensFacing() {
        return CameraSelector.LENS_FACING_BACK;
    }

    @Override
    public LiveData<CameraState> getCameraState() {
        return cameraState;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        torchOn = torch;
        return new CompletedFuture<>(null);
    }

    @Override
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        focusRequests.incrementAndGet();
        lastFocusPoint = new PointF(action.point.x, action.point.y);
        return new CompletedFuture<>(null);
    }

    @Override
    public ListenableFuture<Void> cancelFocusAndMetering() {
        lastFocusPoint = null;
        return new CompletedFuture<>(null);
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}
