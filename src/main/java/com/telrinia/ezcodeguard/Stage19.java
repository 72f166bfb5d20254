package com.telrinia.ezcodeguard;

import android.opengl.GLES20;

/*
    Scores 10 when the OpenGL renderer string points to an emulator.
*/
public class Stage19 {
    public static int stage19Check() {
        int dash;


        try {
            // A null string or any thrown error scores 0, so a missing GL context never counts
            // against the device.
            String opengl = GLES20.glGetString(GLES20.GL_RENDERER);
            if (opengl != null) {
               dash = (
                        opengl.contains("Bluestacks") ||
                                opengl.contains("Translator") ||
                                false) ? 10 : 0;
            }else {
                dash = 0;

            }
        } catch (Exception e) {
            dash = 0;

        }
        return dash;
    }

}
