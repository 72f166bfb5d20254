/*
 * Stores a detector's id bit and display name. Its detect(int) ignores the options and calls the
 * subclass's no-argument detect().
 */
package com.telrinia.rootdetection.rootdetection.detector;

import com.telrinia.rootdetection.rootdetection.RootDetectionResult;

public abstract class AbstractRootDetector implements RootDetector {

    private int m_id;
    private String m_name;

    public AbstractRootDetector(int id, String name) {
        this.m_id = id;
        this.m_name = name;
    }

    /**
     * DirectoryDetector overrides this to read the INCLUDE flags.
     */
    @Override
    public RootDetectionResult detect(int options) {
        return detect();
    }

    @Override
    public int getId() {
        return m_id;
    }

    @Override
    public String getName() {
        return m_name;
    }
}
