package com.gartalin.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries; past the bound the oldest entry leaves.
 */
public class BoundedCache {
    private final LinkedHashMap entries;

    public BoundedCache(final int bound) {
        entries = new LinkedHashMap() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > bound;
            }
        };
    }

    public Object get(Object key) {
        return entries.get(key);
    }

    public void put(Object key, Object value) {
        entries.put(key, value);
    }
}
