// A plain stand-in for Processing for Android's PWallpaper: a live wallpaper service whose engine
// runs the sketch from createSketch() on its surface, on the main looper.
package processing.android;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import processing.core.PApplet;

public abstract class PWallpaper extends WallpaperService {

    public abstract PApplet createSketch();

    @Override
    public Engine onCreateEngine() {
        return new SketchEngine();
    }

    private class SketchEngine extends Engine implements Runnable {
        private final PApplet sketch = createSketch();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private SurfaceHolder holder;

        SketchEngine() {
            sketch.context = PWallpaper.this;
            sketch.settings();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            sketch.width = width;
            sketch.height = height;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            handler.removeCallbacks(this);
            if (visible) {
                sketch.onResume();
                handler.post(this);
            } else {
                sketch.onPause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                sketch.handleDraw(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
            handler.postDelayed(this, Math.round(1000 / sketch.frameRate));
        }
    }
}
