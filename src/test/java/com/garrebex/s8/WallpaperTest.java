package com.garrebex.s8;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import processing.core.PApplet;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    static final int DARK = 0x102050, LIGHT = 0x4070c0, WHITE = 0xffffff;

    /** MainService as the system binds it, keeping the sketch that its engine runs. */
    public static class Service extends MainService {
        Sketch sketch;

        @Override
        public PApplet createSketch() {
            return sketch = (Sketch) super.createSketch();
        }
    }

    Service service = Robolectric.buildService(Service.class).create().get();
    WallpaperService.Engine engine = service.onCreateEngine();
    Sketch sketch = service.sketch;
    Bitmap frame;

    /** Hands the engine a 720x1280 surface, drawn into a bitmap with a margin all round. */
    void surface(int margin) {
        frame = Bitmap.createBitmap(720 + 2 * margin, 1280 + 2 * margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.translate(margin, margin);
        engine.onSurfaceChanged((SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null), 1, 720, 1280);
    }

    /** Shows the wallpaper: its first frame is drawn at once, then n more. */
    void show(int frames) {
        engine.onVisibilityChanged(true);
        frames(frames);
    }

    void frames(int n) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(22L * n));
    }

    /**
     * Of the pixels near a colour: how many, and their mean x, y and |y| in the sketch's turned
     * frame, from the middle of the screen.
     */
    double[] where(int rgb) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] px = new int[w * h];
        frame.getPixels(px, 0, w, 0, 0, w, h);
        double n = 0, x = 0, y = 0, ay = 0, c = Math.cos(Math.PI / 8), s = Math.sin(Math.PI / 8);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            if (Math.abs((p >> 16 & 255) - (rgb >> 16)) < 40 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 40
                    && Math.abs((p & 255) - (rgb & 255)) < 40) {
                double dx = i % w - w / 2.0, dy = i / w - h / 2.0, ty = -dx * s + dy * c;
                n++;
                x += dx * c + dy * s;
                y += ty;
                ay += Math.abs(ty);
            }
        }
        return new double[] {n, x / n, y / n, ay / n};
    }

    @Test
    public void start() throws Exception {
        surface(0);
        show(45);
        assertTrue(where(DARK)[0] > 10000);
        assertTrue(where(LIGHT)[0] > 10000);
        assertTrue(where(WHITE)[0] > 50);
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
