// A plain stand-in for Processing for Android's PImage: a Bitmap with its size.
package processing.core;

import android.graphics.Bitmap;

public class PImage {
    public int width;
    public int height;
    Bitmap bitmap;

    public PImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /** Scales the image; a size of 0 keeps the aspect ratio. */
    public void resize(int w, int h) {
        if (w == 0) w = Math.round(width * (float) h / height);
        if (h == 0) h = Math.round(height * (float) w / width);
        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        width = w;
        height = h;
    }
}
