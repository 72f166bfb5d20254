package com.telrinia.ezcodeguard;

/*
    Scores 10 when the Xposed bridge classes can be loaded into this process.
*/
public class Stage22 {

    public static int stage22Check() {
        int score;
        try {
            // Xposed puts its bridge on the system class path that every app process inherits.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            score = 10;
        } catch (Exception e) {
            // Not found, or not loadable: scores 0.
            score = 0;
        }
        return score;
    }

}
