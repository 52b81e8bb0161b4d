/*
 * Two static switches for the package: debug starts on, disabled off.
 */
package com.gartalin.airplay;

final class Flags {
    static boolean debug = true;
    static boolean disabled = false;
}
