package com.garrebex.s8;

import com.pixplicity.easyprefs.library.Prefs;

import processing.android.PWallpaper;
import processing.core.PApplet;

public class MainService extends PWallpaper {

    @Override
    public PApplet createSketch() {
        Prefs.initPrefs(this);
        Sketch sketch = new Sketch();
        sketch.mContext = this;
        return sketch;
    }
}
