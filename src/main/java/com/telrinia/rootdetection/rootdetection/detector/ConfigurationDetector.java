/*
 * Checks the build configuration for signs of a custom build. It first looks for test-keys in the
 * build tags, then for CyanogenMod markers in the os.version property or in the lines of
 * /system/build.prop. Each check returns as soon as it matches. The protected getters let a
 * subclass swap in other tags, files or readers.
 */
package com.telrinia.rootdetection.rootdetection.detector;

import android.os.Build;
import android.util.Log;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;
import com.telrinia.rootdetection.rootdetection.RootDetectionSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ConfigurationDetector extends AbstractRootDetector {

    private static final String LOG_TAG = ConfigurationDetector.class.getName();
    protected static final File BUILD_PROP_FILE = new File("/system/build.prop");

    public ConfigurationDetector() {
        super(RootDetectionSettings.DETECTION_METHOD_CONFIGURATION, "Configuration");
    }

    @Override
    public RootDetectionResult detect() {
        Log.d(LOG_TAG, "Start detect ....");
        String buildTags = getBuildTags();
        // A null tag string counts as no match.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return RootDetectionResult.rooted(ConfigurationDetector.class.getSimpleName(), "Build tags contains test-keys");
        }
        return checkForCyanogenmod();
    }

    private RootDetectionResult checkForCyanogenmod() {
        String osVersion = System.getProperty("os.version");
        if (osVersion.contains("cyanogenmod")) {
            return RootDetectionResult.rooted(ConfigurationDetector.class.getSimpleName(), "CyanogenMod is detected, OS Version is " + osVersion);
        }

        File buildPropFile = getBuildPropFile();
        if (buildPropFile.exists()) {
            // Try-with-resources closes the reader on return or on error. The file is read line by
            // line, and the scan stops at the first line containing cm.build.
            try (BufferedReader br = getBufferedReader(buildPropFile)) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("cm.build")) {
                        return RootDetectionResult.rooted(ConfigurationDetector.class.getSimpleName(), "CyanogenMod is detected");
                    }
                }
            } catch (FileNotFoundException e) {
                Log.d(LOG_TAG, "build.prop does not exist", e);
            } catch (IOException e) {
                Log.d(LOG_TAG, "Cannot read file build.prop", e);
            }
        }

        // Unlike this detector's other results, this one carries no method name.
        return RootDetectionResult.unRooted();
    }

    protected BufferedReader getBufferedReader(File file) throws FileNotFoundException {
        return new BufferedReader(new FileReader(file));
    }

    protected File getBuildPropFile() {
        return BUILD_PROP_FILE;
    }

    protected String getBuildTags() {
        return Build.TAGS;
    }
}
