/*
 * Holds one process-wide registry of thread pool contexts by key, which the report walks.
 */
package com.yy.aomi.sdk.context;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class GlobalContextManager {

    private static final GlobalContextManager defaultManager = new GlobalContextManager();

    /**
     * A concurrent sorted map lets contexts be added while the reporter iterates, and lists pools
     * in key order.
     */
    private final Map<String, AbstractThreadpoolContext> contexts = new ConcurrentSkipListMap<String, AbstractThreadpoolContext>();

    public static GlobalContextManager getDefaultManager() {
        return defaultManager;
    }

    /**
     * A later context under the same key replaces the earlier one.
     */
    public void addContext(String key, AbstractThreadpoolContext context) {
        contexts.put(key, context);
    }

    /**
     * This is the live map, not a copy, so changes made through it reach the registry.
     */
    public Map<String, AbstractThreadpoolContext> getContexts() {
        return contexts;
    }
}
