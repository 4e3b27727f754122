/*
 * Animates a full-screen scene: a background image, which with para on is shifted by device tilt,
 * under 200 points that stream leftward across a rotated canvas. onResume reads settings from
 * Prefs, reloads the image through bg() and registers gravity, accelerometer and magnetic
 * listeners; onPause unregisters them. onSensorChanged turns gravity (or accelerometer) plus
 * magnetic readings into pitch and roll, and draw() clamps those, averages them over recent frames
 * and feeds them to both the image offset and each Point. onResume needs mContext set first, and
 * the setters change speed, spread, magnitude, background and parallax while running.
 */
package com.garrebex.s8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class Sketch extends PApplet
        implements SensorEventListener {

    int hue = 160;
    int noOfPoints = 200;
    /**
     * Lifts each point by acceleration times its width. Because the field is an int, the per-frame
     * multiply by 0.94 truncates (150, 141, 132, ...), so it reaches 0 exactly.
     */
    private int acceleration = 150;
    float zoom = 1.1f;
    float rotation = PI / 8;
    /**
     * Rewritten by every Point.init as width*1.4/720, e.g. 2 on a 720-pixel-wide screen.
     */
    float size = 2f;
    Context mContext;
    private SensorManager sensorManager = null;
    private final float[] gData = new float[3]; //加速度计
    private final float[] mData = new float[3]; //磁场传感器
    private final float[] orientation = new float[3]; //方向传感器

    /**
     * Rmat and Imat are filled by getRotationMatrix; R2 holds Rmat with its axes remapped.
     */
    private final float[] Rmat = new float[9];
    private final float[] R2 = new float[9];
    private final float[] Imat = new float[9];

    private boolean haveGrav = false;
    private boolean haveAccel = false;
    private boolean haveMag = false;

    private ArrayList<Point> points;
    private PGraphics pg;
    private PImage im;
    float DEG = 1;
    private float pitch = 0;
    private float roll = 0;
    int effectMag = 5;
    private int bg;
    int sat = 255;
    boolean rev = false;
    private int eff = 0;

    float sp = 5f;
    public boolean previewing = false;
    private int spread = 5;
    private int current = -1;
    private boolean para = SettingActivity.DEFAULT_PARA;
    private boolean enter = SettingActivity.DEFAULT_ENTER;
    float timer = 0;
    public boolean visible;
    /**
     * Sliding windows of the last smoothingFactor pitch and roll values, averaged each frame.
     */
    ArrayList<Float> pitches = new ArrayList<>();
    ArrayList<Float> rolls = new ArrayList<>();
    int smoothingFactor = 40;

    @Override
    public void settings() {
        fullScreen();
        smooth(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        zoom = 1.1f;

        hue = Prefs.getInt("color", SettingActivity.DEFAULT_HUE );
        sat = Prefs.getInt("sat", SettingActivity.DEFAULT_SAT );
        rev = Prefs.getBoolean("rev", SettingActivity.DEFAULT_REV );
        eff = Prefs.getInt("eff", SettingActivity.DEFAULT_EFF );
        effectMag = Prefs.getInt("mag", SettingActivity.DEFAULT_MAG);
        sp = Prefs.getInt("sp",SettingActivity.DEFAULT_SP);
        spread = Prefs.getInt("spread", SettingActivity.DEFAULT_SPREAD);
        bg = Prefs.getInt("bg", SettingActivity.DEFAULT_BG);
        para = Prefs.getBoolean("para", SettingActivity.DEFAULT_PARA);
        enter = Prefs.getBoolean("enter", SettingActivity.DEFAULT_ENTER);
        // A nonzero acceleration makes the points start lifted and settle, so the entry effect
        // replays only on resume.
        if (enter) acceleration = 150;
        else acceleration = 0;
        // Runs before the speed mapping and sensor setup, using the para and bg just read.
        bg();
        // A stored speed of 0..20 becomes 0..1440, e.g. 10 becomes 720.
        sp = map(sp,0, 20, 0,  1440f);
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        Sensor asensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); //加速度传感器
        Sensor msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); //地磁传感器
        // SENSOR_DELAY_GAME gives a rate suited to per-frame animation.
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, asensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,msensor,SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // sensorManager stays null until onResume has run.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    public void setup() {
        frameRate(45);

        // Built in setup because Point.init reads width and height.
        points = new ArrayList<>();
        for (int i = 0; i < noOfPoints; i++) {
            points.add(new Point());
        }
        pg = null;
        // In HSB, stroke(255, 0, 255, a) has zero saturation and full brightness, so points are
        // white.
        colorMode(HSB);
        bg();
    }

    public void draw() {
        timer += 0.1;
        background(0);
        // Moves the origin to the screen centre, so visible x runs from -width/2 to width/2.
        translate(width / 2, height / 2);
        try {
            if (para) {
                // A parallax image must be taller than the screen by width*320*3/1440, which is
                // two thirds of the width, e.g. 720 extra on a 1080-wide screen. Any other height
                // reloads it.
                if (im.height != (height + width * 320 * 3 / 1440f)) {
                    println(im.width, width + width * 180 * 3 / 1440f);
                    println(im.height, height + width * 320 * 3 / 1440f);
                    bg();
                }
            } else {
                if (im.height != height) {
                    println(im.width, width );
                    println(im.height, height);
                    bg();
                }
            }
            // Limits tilt to ±1.5 radians, the range the image offset maps from.
            if (pitch > 1.5) pitch = 1.5f;
            if (pitch < -1.5) pitch = -1.5f;
            if (roll > 1.5) roll = 1.5f;
            if (roll < -1.5) roll = -1.5f;
            // Without parallax the tilt is zeroed, so neither the image nor the points respond to
            // it.
            if (!para) {
                pitch = 0;
                roll = 0;
            }
            // The window grows to smoothingFactor entries, then drops the oldest. The average is
            // written back to pitch, so on frames without a new sensor event, that average
            // re-enters the window.
            if (pitches.size() < smoothingFactor) pitches.add(pitch);
            else {
                pitches.remove(0);
                pitches.add(pitch);
            }
            if (rolls.size() < smoothingFactor) rolls.add(roll);
            else {
                rolls.remove(0);
                rolls.add(roll);
            }
            float avg_r = 0;
            for (float r : rolls) {
                avg_r += r;
            }
            roll = avg_r / rolls.size();
            float avg_p = 0;
            for (float p : pitches) {
                avg_p += p;
            }
            pitch = avg_p / pitches.size();
            if (para) {
                // On a 1440-wide screen the image sits 990 pixels left of the origin and 720 plus
                // height/2 above it. Pitch shifts it by up to ±108 and roll by up to ±192, which
                // is inside the 480-pixel vertical margin on each side.
                image(
                    im,
                    -width / 2 - 3 * 90 * width / 1440f - map(pitch, -1.5f, 1.5f, -36 * 3 * width / 1440f, 36 * 3 * width / 1440f),
                    -height / 2 - 160 * 3 * width / 1440f-map(roll, -1.5f, 1.5f, -64 * 3 * width / 1440f, 64 * 3 * width / 1440f));
            } else {
                image(im, -width / 2, -height / 2);

            }
        } catch (Exception e) {
            // Any failure above, including im still being null, falls back to the default
            // background.
            bg = SettingActivity.DEFAULT_BG;
            bg();
        }
        // Applied after the image, so only the points are rotated.
        rotate(rotation);
        for (Point point : points) {
            point.draw();
        }
        acceleration *= 0.94;
        if (zoom > 1) zoom -= 0.001;
    }

    void bg() {
        println("-----bg-----");
        PImage tmp = null;
        // A nonzero bg names a bundled "<bg>.jpg". Zero means a user image stored as "custom" in
        // the app's files directory.
        if (bg != 0) {
            tmp = loadImage(bg + ".jpg");
        } else if (new File(mContext.getFilesDir() + "/custom").exists()) {
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap =BitmapFactory.decodeFile(mContext.getFilesDir() + "/custom",options);
            try {
                tmp = new PImage(bitmap);
                Prefs.putBoolean("refresh",false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no custom file, background 1 is chosen and saved, so later loads use it
            // directly.
            bg = 1;
            Prefs.putInt("bg", 1);
            tmp = loadImage(bg + ".jpg");
        }
        try {
            if (para) {
                if (tmp.height != height+width*320*3/1440f) {
                    // Width 0 makes resize keep the aspect ratio while setting the height.
                    tmp.resize(0, height + Math.round(width*320*3/1440f));
                }
            } else {
                if (tmp.height != height ) {
                    tmp.resize(0, height);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        current = Prefs.getInt("bg", SettingActivity.DEFAULT_BG);
        if (tmp != null) {
            im = tmp;
        }
    }

    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                mData[0] = event.values[0];
                mData[1] = event.values[1];
                mData[2] = event.values[2];
                haveMag = true;
                break;
            case Sensor.TYPE_GRAVITY:
                gData[0] = event.values[0];
                gData[1] = event.values[1];
                gData[2] = event.values[2];
                haveGrav = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // the accelerometer only stands in while no gravity sensor reports
                if (!haveGrav) {
                    gData[0] = event.values[0];
                    gData[1] = event.values[1];
                    gData[2] = event.values[2];
                    haveAccel = true;
                }
                break;
            default:
                return;
        }

        // Orientation needs a gravity vector and a magnetic vector.
        if (!(haveGrav||haveAccel)|| !haveMag) return;

        SensorManager.getRotationMatrix(Rmat,  Imat, gData, mData);
        // This is the axis swap used for a display turned 90 degrees, so pitch and roll follow the
        // landscape screen.
        SensorManager.remapCoordinateSystem(Rmat, SensorManager.AXIS_Y,
                SensorManager.AXIS_MINUS_X, R2);
        SensorManager.getOrientation(R2, orientation);

        pitch = orientation[1]; // orientation contains: azimuth, pitch and
        roll = orientation[2]; // roll

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setSp(int s) {
        sp = s;
        // Same scaling as in onResume, e.g. 5 becomes 360.
        sp  = map(sp,0, 20, 0,  1440);
    }

    public void setSpread(int s) {
        spread = s;
    }

    public void setMag(int mag) {
        effectMag = mag;
    }

    public void setBG(int bg) {
        this.bg = bg;
        bg();
    }

    public void setPara(boolean pa) {
        para = pa;
        // The image is reloaded because its target height depends on para.
        bg();
    }

    public void setEnter(boolean en) {
        // Only stored here, since acceleration is reset from it only in onResume.
        enter = en;
    }

    class Point {
        float x;
        float y;
        float w;
        boolean blink = false;

        public Point() {
            init(true);
        }

        void draw() {
            // Speed 0..1440 becomes a factor of 0.2..2, e.g. 720 gives 1.1.
            float sX = map(sp,0, 1440, 0.2f, 2);
            // Thinner points move faster. With size 2 and w 4, the step is 2 + 20/5 = 6, or 6.6
            // pixels per frame at factor 1.1.
            float moveX = 2f + (12f*size - w)/5;
            moveX *= sX;
            // Width shrinks faster the further left the point is, and faster on wider screens. A
            // 1080-wide screen gives a factor of 0.35.
            w -= map(x, width / 2, -width / 2, 0.001f, 0.1f) * sX * map(width, 720f, 1440f, 0.2f, 0.5f);
            x -= moveX;

            float p = map(pitch, -1, 1, -3, 3);
            float r = map(roll, -1, 1, -3, 3);
            float fw =  min(w, 100);
            if (fw > 0) { strokeWeight(fw);}
            else {strokeWeight(0);}
            stroke(255, 0, 255, map(fw, 0, 3, 2, 255));
            // With effectMag 5, the tilt effect is scaled by 5/20, so roll 1 becomes 3 and then
            // 0.75 pixels per frame.
            r *= effectMag;
            p *= effectMag;
            r /= 20;
            p /= 20;
            float converge = map(spread, 0, 100, 0.987f, 0.99993f);
            // Both bounds of this map are converge, so y is scaled by converge each frame. Spread
            // 5 gives about 0.98765 and pulls points toward the centre line, and a higher speed
            // adds up to 0.001 more pull.
            y *= map(x, width / 2, -width / 2, converge, converge) - map(sX, 0.2f, 2f, 0, 0.001f);
            y += sin(x / (width / 5)) * 4 * r;
            x += p;
            y += r;
            try {
                point(x, y + acceleration * w);
                if (fw > 0 && blink) {
                }
            } catch (Exception e) {
            }
            // A point is recycled once it passes -width or its width drops below zero.
            if (x < -width || fw < 0) {
                init(false);
            }
        }

        void init(boolean start) {
            if (random(10) > 9) blink = true;
            // Spawns off-screen right, between 2/3 width and width, so each point enters from the
            // right edge.
            x = random(Math.round(width*2f/3), width);
            // About 70% of points start within ±height/8 of the centre and the rest anywhere
            // vertically.
            if (random(10) > 3) y = random(-height / 8, height / 8);
            else y = random(-height / 2, height / 2);
            size = (width*1.4f/720);
            // About 5% of points get a wide 2..5×size stroke, and the rest get 1..3×size.
            if (random(10) > 9.5) {
                w = random(2f, 5f) * size;
            } else {
                w = random(1f, 3f) * size;
            }

        }
    }
}
