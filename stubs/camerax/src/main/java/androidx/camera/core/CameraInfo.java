// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** What a camera is and what state it is in. */
public interface CameraInfo {
    int getLensFacing();

    LiveData<CameraState> getCameraState();
}
