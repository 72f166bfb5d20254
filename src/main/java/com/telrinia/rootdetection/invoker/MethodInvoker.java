package com.telrinia.rootdetection.invoker;

/**
 * A link in a chain of method invokers.
 */
public interface MethodInvoker {
}
