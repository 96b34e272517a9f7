// Stand-in for the device camera (CameraX is not served here).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The picture the camera sees: the image file named by the system property
 * {@value #IMAGE_PROPERTY}, or a generated palm on a light background when it is not set. The
 * picture is held upright (480x640, what the preview shows) and as the sensor delivers it:
 * 640x480 YUV with rotation 90, so that turning the frame 90 degrees clockwise gives the picture.
 */
final class DeviceFrames {
    static final String IMAGE_PROPERTY = "verysdk.camera.image";
    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final int ROTATION_DEGREES = 90;

    /** Upright picture, HEIGHT wide and WIDTH tall. */
    final Bitmap upright;
    /** Y plane, WIDTH x HEIGHT. */
    final byte[] luma;
    /** Chroma at half resolution as interleaved V/U pairs (NV21 order), WIDTH bytes a row. */
    final byte[] chroma;
    /** The value of the property the picture was read for. */
    final String path;

    private DeviceFrames(String path, Bitmap upright, int[] argb) {
        this.path = path;
        this.upright = upright;
        luma = new byte[WIDTH * HEIGHT];
        chroma = new byte[WIDTH * HEIGHT / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int p = uprightPixel(argb, x, y);
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                luma[y * WIDTH + x] = (byte) clamp((77 * r + 150 * g + 29 * b) >> 8);
            }
        }
        for (int by = 0; by < HEIGHT / 2; by++) {
            for (int bx = 0; bx < WIDTH / 2; bx++) {
                int r = 0;
                int g = 0;
                int b = 0;
                for (int i = 0; i < 4; i++) {
                    int p = uprightPixel(argb, bx * 2 + (i & 1), by * 2 + (i >> 1));
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                int index = (by * (WIDTH / 2) + bx) * 2;
                chroma[index] = (byte) clamp(((128 * r - 107 * g - 21 * b) >> 8) + 128);
                chroma[index + 1] = (byte) clamp(((-43 * r - 85 * g + 128 * b) >> 8) + 128);
            }
        }
    }

    /** Reads the system property now, so a bind or a changed property shows another picture. */
    static DeviceFrames load() {
        int width = HEIGHT;
        int height = WIDTH;
        int[] argb = new int[width * height];
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap upright;
        if (path == null || path.isEmpty()) {
            drawPalm(argb, width, height);
            upright = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        } else {
            Bitmap decoded;
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(path));
                decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new IllegalArgumentException(IMAGE_PROPERTY + ": cannot read " + path, e);
            }
            if (decoded == null) {
                throw new IllegalArgumentException(IMAGE_PROPERTY + ": cannot decode " + path);
            }
            upright = Bitmap.createScaledBitmap(decoded, width, height, true);
            upright.getPixels(argb, 0, width, 0, 0, width, height);
        }
        return new DeviceFrames(path, upright, argb);
    }

    /** The upright pixel that lands on sensor pixel (x, y). */
    private static int uprightPixel(int[] argb, int x, int y) {
        return argb[x * HEIGHT + (HEIGHT - 1 - y)];
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** A dark palm with four fingers and a thumb on a light background. */
    private static void drawPalm(int[] argb, int width, int height) {
        int background = 0xffe6e6e6;
        int skin = 0xff6b4533;
        float[][] ellipses = {
            {240, 420, 120, 140},
            {160, 240, 24, 90}, {215, 225, 24, 105}, {270, 230, 24, 100}, {325, 245, 24, 85},
            {110, 420, 28, 75},
        };
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = background;
                for (float[] e : ellipses) {
                    float dx = (x - e[0]) / e[2];
                    float dy = (y - e[1]) / e[3];
                    if (dx * dx + dy * dy <= 1f) {
                        color = skin;
                        break;
                    }
                }
                argb[y * width + x] = color;
            }
        }
    }
}
