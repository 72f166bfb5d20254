/*
 * Contract for one detector: an id bit, a name, and detection with or without options.
 */
package com.telrinia.rootdetection.rootdetection.detector;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;

public interface RootDetector {

    RootDetectionResult detect(int options);

    RootDetectionResult detect();

    int getId();

    String getName();
}
