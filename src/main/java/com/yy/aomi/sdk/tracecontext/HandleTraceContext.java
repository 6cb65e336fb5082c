package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

/**
 * Joins a trace to the thread pool context registered under the key in GlobalContextManager.
 */
public class HandleTraceContext implements TraceContext {

    private final String key;

    public HandleTraceContext(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
