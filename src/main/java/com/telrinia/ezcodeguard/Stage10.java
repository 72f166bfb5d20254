package com.telrinia.ezcodeguard;

import java.io.File;

/*
    Scores 10 when a file that only the QEMU-based emulator provides is present.
*/
public class Stage10 {

    public static int stage10Check() {
        int score = 0;
        // Pipes, trace node and helper binaries of the emulator's QEMU guest; a phone has none.
        String[] qemuFiles = {
                "/dev/socket/qemud",
                "/dev/qemu_pipe",
                "/sys/qemu_trace",
                "/system/bin/qemu-props",
                "/system/lib/libc_malloc_debug_qemu.so"
        };
        for (String path : qemuFiles) {
            if (new File(path).exists()) {
                score = 10;
                break;
            }
        }
        return score;
    }

}
