/*
 * Chain link that hands its successor to the base class and keeps the RootDetectionManager it is
 * given at construction.
 */
package com.telrinia.rootdetection.invoker;

import com.telrinia.rootdetection.rootdetection.RootDetectionManager;

public class RootDetectionMethodInvoker extends AbstractMethodInvoker {

    private RootDetectionManager m_rootDetectionManager;

    public RootDetectionMethodInvoker(MethodInvoker next, RootDetectionManager rootDetectionManager) {
        super(next);
        m_rootDetectionManager = rootDetectionManager;
    }

}
