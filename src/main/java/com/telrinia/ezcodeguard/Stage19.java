/*
 * Reads the OpenGL renderer name through GLES20 and returns 10 if it contains either of two fixed
 * words, else 0.
 */
package com.telrinia.ezcodeguard;

import android.opengl.GLES20;

/*
    Scores 10 when the OpenGL renderer string points to an emulator.
*/
public class Stage19 {
    public static int stage19Check() {
        int score;


        try {
            // Without a current GL context on this thread the call can return null, which scores
            // 0.
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (renderer != null) {
               score = (
                        renderer.contains("Bluestacks") ||
                                renderer.contains("Translator") ||
                                false) ? 10 : 0;
            }else {
                score = 0;

            }
        } catch (Exception e) {
            // Any exception while reading the string also scores 0, so this check cannot abort
            // startup.
            score = 0;

        }
        return score;
    }

}
