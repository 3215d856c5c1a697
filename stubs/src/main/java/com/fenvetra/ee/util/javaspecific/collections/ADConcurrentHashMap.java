// Stand-in for the host agent's concurrent map: a ConcurrentHashMap with two helpers.
package com.fenvetra.ee.util.javaspecific.collections;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class ADConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    public Collection<V> getAllValues() {
        return values();
    }

    public int fastApproximateSize() {
        return size();
    }
}
