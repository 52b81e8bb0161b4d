/*
 * Stand-in for the device's native verification library, a licence-type check. There is no such
 * library here, so the check always refuses.
 */
package com.gartalin.libs;

public final class NativeWrapper {
    public static boolean verify() {
        return false;
    }
}
