/*
 * A HashMap whose get returns "" instead of null for a key never put.
 */
package com.prisatia.rrlib2;

import java.util.HashMap;

public class RRHash<K, V> extends HashMap<K, V> {
    @Override
    public V get(Object key) {
        if (containsKey(key)) {
            return super.get(key);
        } else {
            return (V) "";
        }
    }
}
