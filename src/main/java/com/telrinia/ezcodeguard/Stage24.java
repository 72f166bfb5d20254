package com.telrinia.ezcodeguard;

import java.io.File;

/*
    Scores 10 when a Frida server binary is present in its usual places.
*/
public class Stage24 {

    public static int stage24Check() {
        int score = 0;
        String[] fridaFiles = {
                "/data/local/tmp/frida-server",
                "/data/local/tmp/re.frida.server",
                "/system/bin/frida-server",
                "/system/xbin/frida-server"
        };
        for (String path : fridaFiles) {
            if (new File(path).exists()) {
                score = 10;
                break;
            }
        }
        return score;
    }

}
