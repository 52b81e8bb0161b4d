/*
 * Pairs a cache key with a byte stream holding its cached data.
 */
package com.gartalin.airshare;

import java.io.ByteArrayInputStream;

final class CacheEntry {

    ByteArrayInputStream stream;
    String key;
}
