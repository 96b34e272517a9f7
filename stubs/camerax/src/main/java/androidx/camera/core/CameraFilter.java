// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import java.util.List;

/** Narrows the cameras a selector may pick. */
public interface CameraFilter {
    List<CameraInfo> filter(List<CameraInfo> cameraInfos);
}
