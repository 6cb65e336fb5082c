/*
 * One Tracer for the whole process, so traces and reports share figures.
 */
package com.yy.aomi.sdk.core;

public class TracerHolder {

    private static final Tracer tracer = new Tracer();

    public static Tracer getTracer() {
        return tracer;
    }
}
