package com.gartalin.lib;

/**
 * Tells whether another request asks for the same work.
 */
public interface Matchable {
    boolean matches(Matchable other);
}
