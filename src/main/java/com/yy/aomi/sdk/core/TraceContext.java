package com.yy.aomi.sdk.core;

/**
 * Marker for what a trace carries.
 */
public interface TraceContext {
}
