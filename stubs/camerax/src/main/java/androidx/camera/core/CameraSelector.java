// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/** Picks a camera by lens facing and camera filters. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final CameraSelector DEFAULT_BACK_CAMERA =
            new CameraSelector(LENS_FACING_BACK, new ArrayList<>());

    private final Integer lensFacing;
    private final List<CameraFilter> filters;

    private CameraSelector(Integer lensFacing, List<CameraFilter> filters) {
        this.lensFacing = lensFacing;
        this.filters = filters;
    }

    /** The cameras of the list that this selector accepts, in their order. */
    public List<CameraInfo> filter(List<CameraInfo> cameraInfos) {
        List<CameraInfo> result = new ArrayList<>();
        for (CameraInfo info : cameraInfos) {
            if (lensFacing == null || info.getLensFacing() == lensFacing) {
                result.add(info);
            }
        }
        for (CameraFilter filter : filters) {
            result = new ArrayList<>(filter.filter(result));
        }
        return result;
    }

    public static final class Builder {
        private final List<CameraFilter> filters = new ArrayList<>();

        public Builder addCameraFilter(CameraFilter filter) {
            filters.add(filter);
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(null, new ArrayList<>(filters));
        }
    }
}
