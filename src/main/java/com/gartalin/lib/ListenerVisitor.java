package com.gartalin.lib;

/**
 * Visits one listener of a ListenerList.
 */
public interface ListenerVisitor {
    void visit(Object listener);
}
