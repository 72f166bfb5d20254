/*
 * Probes file-system permissions: a directory the app can write or read, or a successful remount
 * of /system through su, counts as a sign of root. detect() runs the fixed folder lists and then
 * the remount. detect(int) adds directories chosen by INCLUDE flags in the options, which the two
 * public maps turn into paths. Each stage runs only if the previous one found nothing, and the
 * first positive check is returned.
 */
package com.telrinia.rootdetection.rootdetection.detector;

import android.util.Log;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;
import com.telrinia.rootdetection.rootdetection.RootDetectionSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryDetector extends AbstractRootDetector {

    private static final String LOG_TAG = DirectoryDetector.class.getName();
    /**
     * Starts empty and the static block adds nothing to it, so checkWritablePermission receives an
     * empty list and returns unrooted at once.
     */
    private static final List<String> m_foldersToBeCheckWritePermis = new ArrayList<>();
    /**
     * Each key is a single INCLUDE bit, which getDirectoriesBySetting tests against the options
     * mask.
     */
    public static final Map<Integer, String> WRITABLE_DIRECTORY_MAP = new HashMap<>();
    public static final Map<Integer, String> READABLE_DIRECTORY_MAP = new HashMap<>();

    static {
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_DATA_DIRECTORY_WRITABLE, "/data");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_DEV_DIRECTORY_WRITABLE, "/dev");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_ROOT_DIRECTORY_WRITABLE, "/");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_SYSTEM_DIRECTORY_WRITABLE, "/system");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_SYSTEM_BIN_DIRECTORY_WRITABLE, "/system/bin");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_SYSTEM_SBIN_DIRECTORY_WRITABLE, "/system/sbin");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_SYSTEM_XBIN_DIRECTORY_WRITABLE, "/system/xbin");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_VENDOR_BIN_DIRECTORY_WRITABLE, "/vendor/bin");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_SYS_DIRECTORY_WRITABLE, "/sys");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_SBIN_DIRECTORY_WRITABLE, "/sbin");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_ETC_DIRECTORY_WRITABLE, "/etc");
        WRITABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_PROC_DIRECTORY_WRITABLE, "/proc");

        READABLE_DIRECTORY_MAP.put(RootDetectionSettings.INCLUDE_DATA_DIRECTORY_READABLE, "/data");
    }

    /**
     * Arrays.asList() with no arguments yields an empty list, so this list also starts empty.
     */
    private static final List<String> m_foldersToBeCheckReadPermis = new ArrayList<>(Arrays.<String>asList());

    public DirectoryDetector() {
        super(RootDetectionSettings.DETECTION_METHOD_DIRECTORY, "Directory");
    }

    @Override
    public RootDetectionResult detect() {
        Log.d(LOG_TAG, "Start detect ....");
        RootDetectionResult result = checkWritablePermission(m_foldersToBeCheckWritePermis);
        if (!result.isRooted()) {
            result = checkReadablePermission(m_foldersToBeCheckReadPermis);
            if (!result.isRooted()) {
                result = checkByMountSystemFolder();
            }
        }
        return result;
    }

    @Override
    public RootDetectionResult detect(int options) {
        // Runs the fixed checks first. The INCLUDE-driven checks run only if those report not
        // rooted, and the readable check comes before the writable one.
        RootDetectionResult result = detect();

        if (!result.isRooted()) {
            result = checkOtherDirectoryReadableBySetting(options);
            if (!result.isRooted()) {
                result = checkOtherDirectoryWritableBySetting(options);
            }
        }
        return result;
    }

    private RootDetectionResult checkByMountSystemFolder() {
        Process process = null;
        try {
            // Runs su with the remount arguments; Runtime.exec(String) splits the string on
            // whitespace.
            process = executeCommand("su mount -o remount,rw /system");
            // Blocks until the command ends. Only exit code 0 counts as rooted, so an su that
            // starts but refuses the remount yields not rooted.
            int executionResult = process.waitFor();
            if (executionResult == 0) {
                return RootDetectionResult.rooted(DirectoryDetector.class.getSimpleName(), "system directory can be mounted as Read/Write");
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "Cannot execute su command", e);
        } catch (InterruptedException e) {
            // Interrupted while waiting: treated as not rooted
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return RootDetectionResult.unRooted();
    }

    private RootDetectionResult checkOtherDirectoryWritableBySetting(int options) {
        List<String> writableDirectories = getDirectoriesBySetting(options, WRITABLE_DIRECTORY_MAP);
        return checkWritablePermission(writableDirectories);
    }

    private RootDetectionResult checkOtherDirectoryReadableBySetting(int options) {
        List<String> readableDirectories = getDirectoriesBySetting(options, READABLE_DIRECTORY_MAP);
        return checkReadablePermission(readableDirectories);
    }

    private List<String> getDirectoriesBySetting(int options, Map<Integer, String> directoryMap) {
        List<String> directories = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : directoryMap.entrySet()) {
            // Example: options 4 | INCLUDE_DATA_DIRECTORY_WRITABLE (65536) adds "/data" here,
            // while DETECTION_METHOD_ALL alone sets no key bit and leaves the list empty. HashMap
            // iteration order is unspecified, so when several flags are set, which folder is
            // reported first is not fixed.
            if ((entry.getKey() & options) > 0) {
                directories.add(entry.getValue());
            }
        }
        return directories;
    }

    private RootDetectionResult checkReadablePermission(List<String> folders) {
        for (String folder : folders) {
            Log.d(LOG_TAG, "Checking read permission for: " + folder);
            // File.canRead returns false for a path that does not exist, so missing directories do
            // not count.
            boolean canReadFolder = checkFolderReadable(folder);
            if (canReadFolder) {
                return RootDetectionResult.rooted(DirectoryDetector.class.getSimpleName(), "Folder '" + folder + "' is readable");
            }
        }
        // An empty folder list goes straight to this unrooted result.
        return RootDetectionResult.unRooted(DirectoryDetector.class.getSimpleName());
    }

    private RootDetectionResult checkWritablePermission(List<String> folders) {
        for (String folder : folders) {
            Log.d(LOG_TAG, "Checking read permission for: " + folder);
            boolean canWriteFolder = checkFolderWritable(folder);
            if (canWriteFolder) {
                return RootDetectionResult.rooted(DirectoryDetector.class.getSimpleName(), "Folder '" + folder + "' is writable");
            }
        }
        return RootDetectionResult.unRooted(DirectoryDetector.class.getSimpleName());
    }

    /**
     * Overridable probe, so a subclass can replace the real file-system check.
     */
    protected boolean checkFolderReadable(String folder) {
        File folderFile = new File(folder);
        return folderFile.canRead();
    }

    protected boolean checkFolderWritable(String folder) {
        File folderFile = new File(folder);
        return folderFile.canWrite();
    }

    /**
     * This hook is separate from CommandDetector's hook of the same name; overriding one does not
     * affect the other.
     */
    protected Process executeCommand(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }
}
