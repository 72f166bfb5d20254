/*
 * Reads this process's /proc/<pid>/maps, collects the path of each line that maps a .so or .jar
 * file, and returns 10 if any path names Substrate or XposedBridge.jar, else 0.
 */
package com.telrinia.ezcodeguard;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/*
    Scores 10 when Substrate or Xposed libraries are mapped into this process.
*/
public class Stage26 {
    public static int stage26Check() {
        int score = 0;
        int pid = android.os.Process.myPid();
        try {
            // A set keeps each path once, since one library usually appears on several mapping
            // lines.
            Set<String> libraries = new HashSet<>();
            String filename = "/proc/" + pid + "/maps";
            BufferedReader reader = new BufferedReader(new FileReader(filename));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    // The path is the text after the last space, so "... /system/lib/libc.so"
                    // yields "/system/lib/libc.so"; a path containing spaces keeps only its last
                    // piece.
                    int n = line.lastIndexOf(" ");
                    libraries.add(line.substring(n + 1));
                }
            }
            for (String library : libraries) {
                if (library.contains("com.saurik.substrate") || library.contains("XposedBridge.jar")) {
                    score = 10;
                    break;
                }else{
                    score = 0;
                }
            }
            reader.close();
        } catch (Exception e) {
            // A failure to open or read the maps file scores 0.
            score = 0;
        }
        return score;
    }

}
