// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One binding of use cases to a lifecycle owner. While the owner is at least STARTED, a camera
 * thread hands frames to the analyzer, at most about 15 a second and the next only after the
 * previous one is closed; when the picture property changes, the next frame shows the new
 * picture. Closing the session (unbind, or the owner destroyed) stops it.
 */
final class DeviceSession implements LifecycleEventObserver, Runnable {
    /**
     * The frame rate is fixed at 15 a second here, whereas CameraX takes it from the camera device
     * and the bound configuration.
     */
    private static final long FRAME_INTERVAL_NANOS = 1_000_000_000L / 15;

    private final DeviceCamera camera;
    private final LifecycleOwner owner;
    private final UseCase[] useCases;
    private DeviceFrames frames;
    private final Object lock = new Object();
    private boolean active;
    private boolean closed;
    private boolean frameOut;

    DeviceSession(DeviceCamera camera, LifecycleOwner owner, UseCase[] useCases, DeviceFrames frames) {
        this.camera = camera;
        this.owner = owner;
        this.useCases = useCases.clone();
        this.frames = frames;
    }

    /** Main thread. */
    void open() {
        Thread thread = new Thread(this, "camera-0");
        thread.setDaemon(true);
        thread.start();
        owner.getLifecycle().addObserver(this);
    }

    /** Main thread. */
    void close() {
        owner.getLifecycle().removeObserver(this);
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            active = false;
            lock.notifyAll();
        }
        camera.setOpen(false);
    }

    boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        Lifecycle.State state = event.getTargetState();
        if (state == Lifecycle.State.DESTROYED) {
            close();
            return;
        }
        boolean started = state.isAtLeast(Lifecycle.State.STARTED);
        synchronized (lock) {
            if (closed || active == started) {
                return;
            }
            active = started;
            lock.notifyAll();
        }
        camera.setOpen(started);
    }

    @Override
    public void run() {
        boolean previewShown = false;
        long lastFrameAt = System.nanoTime() - FRAME_INTERVAL_NANOS;
        try {
            while (true) {
                synchronized (lock) {
                    while (!closed && (!active || frameOut)) {
                        lock.wait();
                    }
                    if (closed) {
                        return;
                    }
                }
                // Frames come from DeviceFrames and are reloaded whenever the image property no
                // longer matches the loaded path; CameraX takes its frames from the camera sensor
                // instead.
                if (!Objects.equals(System.getProperty(DeviceFrames.IMAGE_PROPERTY), frames.path)) {
                    frames = DeviceFrames.load();
                    previewShown = false;
                }
                if (!previewShown) {
                    showPreview();
                    previewShown = true;
                }
                long waitMillis = (lastFrameAt + FRAME_INTERVAL_NANOS - System.nanoTime()) / 1_000_000L;
                if (waitMillis > 0) {
                    Thread.sleep(waitMillis);
                    continue;
                }
                ImageAnalysis analysis = analysis();
                Executor executor = analysis == null ? null : analysis.executor;
                ImageAnalysis.Analyzer analyzer = analysis == null ? null : analysis.analyzer;
                if (executor == null || analyzer == null) {
                    Thread.sleep(FRAME_INTERVAL_NANOS / 1_000_000L);
                    continue;
                }
                lastFrameAt = System.nanoTime();
                DeviceImage image = new DeviceImage(frames, this::frameClosed);
                synchronized (lock) {
                    frameOut = true;
                }
                try {
                    executor.execute(() -> analyzer.analyze(image));
                } catch (RejectedExecutionException e) {
                    image.close();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void frameClosed() {
        synchronized (lock) {
            frameOut = false;
            lock.notifyAll();
        }
    }

    private ImageAnalysis analysis() {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                return (ImageAnalysis) useCase;
            }
        }
        return null;
    }

    private void showPreview() {
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                Preview.SurfaceProvider provider = ((Preview) useCase).surfaceProvider;
                if (provider != null) {
                    provider.onFrame(frames.upright);
                }
            }
        }
    }

    /** One frame; its U and V planes share the interleaved V/U bytes, as on NV21 sensors. */
    private static final class DeviceImage implements ImageProxy, ImageInfo {
        private final PlaneProxy[] planes;
        private final Runnable onClose;
        private final AtomicBoolean closed = new AtomicBoolean();

        /**
         * Every frame wraps the same bytes of the loaded picture, and its width, height and
         * rotation are fixed; in CameraX each frame holds new sensor data, and its size and
         * rotation follow the resolution and target rotation that were configured.
         */
        DeviceImage(DeviceFrames frames, Runnable onClose) {
            this.onClose = onClose;
            byte[] vu = frames.chroma;
            planes = new PlaneProxy[] {
                new Plane(ByteBuffer.wrap(frames.luma), DeviceFrames.WIDTH, 1),
                new Plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), DeviceFrames.WIDTH, 2),
                new Plane(ByteBuffer.wrap(vu), DeviceFrames.WIDTH, 2),
            };
        }

        @Override
        public int getWidth() {
            return DeviceFrames.WIDTH;
        }

        @Override
        public int getHeight() {
            return DeviceFrames.HEIGHT;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return DeviceFrames.ROTATION_DEGREES;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes.clone();
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                onClose.run();
            }
        }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer.asReadOnlyBuffer();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }
    }
}
