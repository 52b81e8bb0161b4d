/*
 * Callback with no arguments, used to signal an image decode failure.
 */
package com.gartalin.airshow;

public interface ErrorCallback {
    void onError();
}
