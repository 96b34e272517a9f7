// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import android.graphics.PointF;

/** Makes metering points from coordinates of the factory's own space. */
public abstract class MeteringPointFactory {
    public final MeteringPoint createPoint(float x, float y) {
        PointF normalized = convertPoint(x, y);
        return new MeteringPoint(normalized.x, normalized.y);
    }

    /** Maps (x, y) of the factory's space to normalised frame coordinates. */
    protected abstract PointF convertPoint(float x, float y);
}
