package com.garrebex.s8;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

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

    void sense(int type, float... values) {
        SensorManager manager = service.getSystemService(SensorManager.class);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
    }

    /** Holds the device still for n frames: the accelerometer tilted, and gravity as given. */
    void hold(int frames, float... gravity) {
        for (int i = 0; i < frames; i++) {
            if (gravity.length > 0) sense(Sensor.TYPE_GRAVITY, gravity);
            sense(Sensor.TYPE_ACCELEROMETER, 5, 5, 6.6f);
            sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
            frames(1);
        }
    }

    /** How far the middle of the picture's circle is from the screen's. */
    double off() {
        double[] light = where(LIGHT);
        return Math.hypot(light[1], light[2]);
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

    @Test
    public void storedSettings() {
        Prefs.putInt("sp", 20);
        Prefs.putInt("mag", 9);
        Prefs.putInt("spread", 100);
        Prefs.putBoolean("para", false);
        Prefs.putBoolean("enter", false);
        surface(1200);
        show(0);
        assertEquals(1440, sketch.sp, 0);
        assertEquals(9, sketch.effectMag);
        assertEquals(Math.PI * 240 * 240, where(LIGHT)[0], 5000); // the picture fits the height
        double[] first = where(WHITE);
        assertEquals(0, first[2], 100); // no entrance: the points start on their paths
        frames(60);
        assertTrue(where(WHITE)[3] > 0.7 * first[3]); // the points hardly converge
    }

    @Test
    public void background() throws Exception {
        Bitmap custom = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        custom.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(service.getFilesDir() + "/custom")) {
            custom.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Prefs.putInt("bg", 0);
        Prefs.putBoolean("refresh", true);
        surface(0);
        show(0);
        assertTrue(where(0xff0000)[0] > 900000);
        assertFalse(Prefs.getBoolean("refresh", true));

        new File(service.getFilesDir() + "/custom").delete();
        sketch.setBG(0);
        frames(1);
        assertEquals(1, Prefs.getInt("bg", 0));
        // In parallax mode the picture is 480 taller, its circle (3/8 of it) on the screen's middle.
        assertEquals(Math.PI * 330 * 330, where(LIGHT)[0], 8000);
        assertTrue(off() < 4);

        sketch.setBG(7);
        frames(1);
        assertEquals(Math.PI * 330 * 330, where(LIGHT)[0], 8000);
    }

    @Test
    public void parallax() {
        SensorManager manager = service.getSystemService(SensorManager.class);
        for (int type : new int[] {Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
        }
        Prefs.putInt("spread", 100);
        surface(1200);
        show(0);
        sense(Sensor.TYPE_ACCELEROMETER, 5, 5, 6.6f);
        frames(1);
        assertTrue(off() < 4); // no magnetic reading yet
        hold(41);
        assertTrue(off() > 30); // the accelerometer stands in for gravity

        sketch.setMag(0);
        double before = where(WHITE)[2];
        hold(20);
        assertEquals(before, before = where(WHITE)[2], 40);
        sketch.setMag(20);
        hold(20);
        assertTrue(Math.abs(where(WHITE)[2] - before) > 80);

        sketch.setPara(false);
        hold(40);
        before = where(WHITE)[2];
        hold(20);
        assertEquals(before, where(WHITE)[2], 40);
        assertTrue(off() < 4);

        sketch.setPara(true);
        hold(41, 0, 0, 9.8f); // gravity lies flat; the tilted accelerometer is ignored
        assertTrue(off() < 4);

        engine.onVisibilityChanged(false); // hidden, the sensors stop until shown again
        assertFalse(shadowOf(manager).hasListener(sketch));
        engine.onVisibilityChanged(true);
        assertTrue(shadowOf(manager).hasListener(sketch));
    }

    @Test
    public void entrance() {
        surface(1200);
        show(0);
        assertTrue(where(WHITE)[2] > 200);
        frames(60);
        assertEquals(0, where(WHITE)[2], 100);
    }

    @Test
    public void liveChanges() {
        Prefs.putBoolean("para", false);
        Prefs.putBoolean("enter", false);
        surface(1200);
        show(0);
        sketch.setSpread(100);
        double[] a = where(WHITE);
        frames(30);
        double[] b = where(WHITE);
        assertTrue(b[3] > 0.95 * a[3]);
        sketch.setSpread(0);
        frames(30);
        double[] c = where(WHITE);
        assertTrue(c[3] < 0.8 * b[3]);
        sketch.setSp(20);
        frames(30);
        assertTrue(c[1] - where(WHITE)[1] > 2 * (b[1] - c[1]));
        sketch.setPara(true);
        frames(1);
        assertEquals(Math.PI * 330 * 330, where(LIGHT)[0], 8000);
    }
}
