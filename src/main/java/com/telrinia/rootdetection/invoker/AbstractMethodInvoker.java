/*
 * Base for links in an invoker chain; it holds the next link, which the no-argument constructor
 * leaves null.
 */
package com.telrinia.rootdetection.invoker;

public abstract class AbstractMethodInvoker implements MethodInvoker {
    protected MethodInvoker m_next;

    protected AbstractMethodInvoker() {
    }

    protected AbstractMethodInvoker(MethodInvoker next) {
        this.m_next = next;
    }
}
