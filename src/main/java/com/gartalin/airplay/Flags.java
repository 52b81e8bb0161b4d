package com.gartalin.airplay;

final class Flags {
    static boolean enabled = true;
    static boolean disabled = false;
}
