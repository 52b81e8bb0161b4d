package com.gartalin.lib;

/**
 * A request that a PhotoDecoder runs on its own thread.
 */
public interface Task {
    void execute();

    void cancel();
}
