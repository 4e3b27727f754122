package com.garrebex.s8;

// The settings' defaults that Sketch reads; no settings screen is written.
public class SettingActivity {
    public static final int DEFAULT_HUE = 160;
    public static final int DEFAULT_SAT = 255;
    public static final boolean DEFAULT_REV = false;
    public static final int DEFAULT_EFF = 0;
    public static final int DEFAULT_MAG = 5;
    public static final int DEFAULT_SP = 5;
    public static final int DEFAULT_SPREAD = 5;
    public static final int DEFAULT_BG = 1;
    public static final boolean DEFAULT_PARA = true;
    public static final boolean DEFAULT_ENTER = true;
}
