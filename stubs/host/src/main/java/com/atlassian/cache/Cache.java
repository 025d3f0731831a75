// Stand-in for one named cache of the host's cache service.
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);
}
