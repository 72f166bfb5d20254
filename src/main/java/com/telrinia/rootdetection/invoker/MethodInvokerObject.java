/*
 * Chain link whose only member is a log tag named after MethodInvoker.
 */
package com.telrinia.rootdetection.invoker;

public class MethodInvokerObject extends AbstractMethodInvoker {

    private static final String LOG_TAG = MethodInvoker.class.getName();


}
