/*
 * Holds one process-wide SecurityContext that owns the root-detection manager and a method invoker
 * built on it. init() must run before the getters return anything but null. Each call to init()
 * replaces both objects with new ones built from the given system services.
 */
package com.telrinia.rootdetection;

import android.app.ActivityManager;
import android.content.pm.PackageManager;

import com.telrinia.rootdetection.invoker.MethodInvoker;
import com.telrinia.rootdetection.invoker.MethodInvokerObject;
import com.telrinia.rootdetection.invoker.RootDetectionMethodInvoker;
import com.telrinia.rootdetection.rootdetection.RootDetectionManager;

public class SecurityContext {

    private static SecurityContext m_instance = null;
    private RootDetectionManager m_rootDetectionManager;
    private RootDetectionMethodInvoker m_methodInvoker;

    private SecurityContext() {
    };

    /**
     * Creates the instance lazily, taking the class lock only while it is still null and checking
     * again inside the lock, so that two racing threads create only one.
     */
    public static SecurityContext getInstance() {
        if (m_instance == null) {
            synchronized (SecurityContext.class) {
                if (m_instance == null) {
                    m_instance = new SecurityContext();
                }
            }
        }
        return m_instance;
    }

    public void init(ActivityManager activityManager, PackageManager packageManager) {
        // Init Manager Driven or Method Invoker
        m_rootDetectionManager = new RootDetectionManager(activityManager, packageManager);
        // The invoker wraps the same manager instance that getRootDetectionManager() returns.
        m_methodInvoker = new RootDetectionMethodInvoker(new MethodInvokerObject(), m_rootDetectionManager);
    }

    public RootDetectionManager getRootDetectionManager() {
        return m_rootDetectionManager;
    }

    public MethodInvoker getRootDetectionMethodInvoker() {
        return m_methodInvoker;
    }
}
