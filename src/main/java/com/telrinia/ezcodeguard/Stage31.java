package com.telrinia.ezcodeguard;

import android.os.Debug;

/*
    Scores 10 when a debugger is attached.
*/
public class Stage31 {
    public static int stage31Check() {
        // Reflects only whether a debugger is attached at the moment this runs.
        return Debug.isDebuggerConnected() ? 10 : 0;
    }
}
