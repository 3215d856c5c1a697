// Stand-in for the host agent's bounded map: refuses new keys once it holds its limit.
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.concurrent.atomic.AtomicBoolean;

public class BoundedConcurrentHashMap<K, V> extends ADConcurrentHashMap<K, V> {
    private static final IADLogger logger = ADLoggerFactory.getLogger(BoundedConcurrentHashMap.class.getName());

    private final int limit;
    private final String serviceName;
    private final String limitName;
    private final AtomicBoolean limitLogged = new AtomicBoolean(false);

    public BoundedConcurrentHashMap(int limit, String serviceName, String limitName) {
        this.limit = limit;
        this.serviceName = serviceName;
        this.limitName = limitName;
    }

    /**
     * Returns null without storing when the key is new and the map is full.
     */
    @Override
    public V put(K key, V value) {
        if (refuses(key)) {
            return null;
        }
        return super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        if (refuses(key)) {
            return null;
        }
        return super.putIfAbsent(key, value);
    }

    private boolean refuses(K key) {
        if (containsKey(key) || size() < limit) {
            return false;
        }
        if (limitLogged.compareAndSet(false, true)) {
            logger.warn(serviceName + ": " + limitName + " of " + limit + " reached; new entries are dropped");
        }
        return true;
    }
}
