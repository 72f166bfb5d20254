/*
 * Stand-in for the commercial obfuscator runtime's debug detector (dexguard.util), which is not
 * served: it reads the app's debuggable flag, asks the VM whether a Java debugger is attached and
 * reads the kernel's TracerPid for a native one. 0 means nothing found, 1 found (callers refuse
 * on non-zero).
 */
package dexguard.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;

public class DebugDetector {

    public static int isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
    }

    public static int isDebuggerConnected() {
        if (Debug.isDebuggerConnected()) {
            return 1;
        }
        // A process traced by a native debugger shows the tracer's pid here; 0 when none.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim()) != 0 ? 1 : 0;
                }
            }
        } catch (Exception e) {
            // No readable status: only the VM's answer counts.
        }
        return 0;
    }
}
