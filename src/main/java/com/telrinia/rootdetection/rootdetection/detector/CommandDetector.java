/*
 * Reports root when su can be started as a process, or, failing that, when busybox df can be
 * started.
 */
package com.telrinia.rootdetection.rootdetection.detector;

import android.util.Log;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;
import com.telrinia.rootdetection.rootdetection.RootDetectionSettings;

import java.io.IOException;

public class CommandDetector extends AbstractRootDetector {

    private static final String LOG_TAG = CommandDetector.class.getName();

    public CommandDetector() {
        super(RootDetectionSettings.DETECTION_METHOD_COMMAND, "Command");
    }

    @Override
    public RootDetectionResult detect() {
        // Check su command
        Process process = null;
        try {
            // Only starting the process counts; the exit code is never read. An IOException from
            // exec means the command could not be run.
            process = executeCommand("su");
            return RootDetectionResult.rooted(CommandDetector.class.getSimpleName(), "Su command exists");
        } catch (IOException e) {
            Log.d(LOG_TAG, "Cannot execute su command", e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        process = null;
        try {
            process = executeCommand("busybox df");
            return RootDetectionResult.rooted(CommandDetector.class.getSimpleName(), "Busybox command exists");
        } catch (IOException e) {
            Log.d(LOG_TAG, "Cannot execute busybox command", e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        // Reached only when neither command could be started.
        return RootDetectionResult.unRooted(CommandDetector.class.getSimpleName());
    }

    /**
     * Overridable hook so a subclass can replace how commands are launched.
     */
    protected Process executeCommand(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }
}
