package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

/**
 * A trace carrying it is not counted as an invocation.
 */
public class SkipInvokeTraceContext implements TraceContext {
}
