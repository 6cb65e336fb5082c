package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

/**
 * The request key of a trace and its protocol; a trace carrying it is counted as an invocation.
 */
public class RpcMsgTraceContext implements TraceContext {

    private final String key;
    private final String type;

    public RpcMsgTraceContext(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }
}
