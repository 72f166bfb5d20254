/*
 * Bit flags that combine into one int options value. The low bits select detectors by id, and
 * DETECTION_METHOD_ALL (bits 0 to 11) covers each of them. The INCLUDE flags sit at bit 13 and up,
 * outside that mask, so they select no detector and only tell DirectoryDetector which extra
 * directories to test.
 */
package com.telrinia.rootdetection.rootdetection;

public interface RootDetectionSettings {

    public static final int DETECTION_METHOD_COMMAND = 1;
    public static final int DETECTION_METHOD_CONFIGURATION = 2;
    public static final int DETECTION_METHOD_DIRECTORY = 4;
    public static final int DETECTION_METHOD_FILE = 8;
    public static final int DETECTION_METHOD_PACKAGE = 16;
    public static final int DETECTION_METHOD_USERID = 32;
    public static final int DETECTION_METHOD_ALL = 0xfff;

    public static final int INCLUDE_DEV_DIRECTORY_WRITABLE = 1 << 13;
    public static final int INCLUDE_PROC_DIRECTORY_WRITABLE = 1 << 14;
    public static final int INCLUDE_ETC_DIRECTORY_WRITABLE = 1 << 15;
    public static final int INCLUDE_DATA_DIRECTORY_WRITABLE = 1 << 16;
    public static final int INCLUDE_ROOT_DIRECTORY_WRITABLE = 1 << 17;
    public static final int INCLUDE_DATA_DIRECTORY_READABLE = 1 << 18;
    public static final int INCLUDE_SYSTEM_DIRECTORY_WRITABLE = 1 << 19;
    public static final int INCLUDE_SYSTEM_BIN_DIRECTORY_WRITABLE = 1 << 20;
    public static final int INCLUDE_SYSTEM_SBIN_DIRECTORY_WRITABLE = 1 << 21;
    public static final int INCLUDE_SYSTEM_XBIN_DIRECTORY_WRITABLE = 1 << 22;
    public static final int INCLUDE_VENDOR_BIN_DIRECTORY_WRITABLE = 1 << 23;
    public static final int INCLUDE_SYS_DIRECTORY_WRITABLE = 1 << 24;
    public static final int INCLUDE_SBIN_DIRECTORY_WRITABLE = 1 << 25;
    /**
     * Sets every bit from 12 upward, including the sign bit, so it contains each INCLUDE flag.
     */
    public static final int INCLUDE_ALL_DIRECTORY = ~DETECTION_METHOD_ALL;

}
