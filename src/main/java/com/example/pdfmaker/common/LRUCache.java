package com.example.pdfmaker.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries. Entries are kept in access order, and putting a new
 * key into a full map drops the least recently used one.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LRUCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
