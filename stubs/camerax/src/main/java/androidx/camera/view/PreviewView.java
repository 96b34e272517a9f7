// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/** Shows the camera picture scaled to the view, black until the camera delivers one. */
public class PreviewView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap frame;

    private final Preview.SurfaceProvider surfaceProvider = picture -> mainHandler.post(() -> {
        frame = picture;
        invalidate();
    });

    /** Takes view coordinates (pixels) and normalises them by the view size. */
    private final MeteringPointFactory meteringPointFactory = new MeteringPointFactory() {
        @Override
        protected PointF convertPoint(float x, float y) {
            return new PointF(x / Math.max(1, getWidth()), y / Math.max(1, getHeight()));
        }
    };

    public PreviewView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return meteringPointFactory;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            // The picture is stretched to fill the whole view, unlike CameraX's PreviewView, which
            // by default keeps the aspect ratio and crops (FILL_CENTER).
            canvas.drawBitmap(frame, null, bounds, paint);
        }
    }
}
