package com.yy.aomi.sdk.core;

/**
 * Figures of the traces ended under one name or key since the last report. The tracer adds to it
 * only inside its map's compute, so a report that has removed it reads it whole.
 */
public class TraceStat {

    private long count;
    private long failures;
    private long totalMillis;
    private long maxMillis;

    TraceStat add(long millis, boolean success) {
        count++;
        if (!success) {
            failures++;
        }
        totalMillis += millis;
        maxMillis = Math.max(maxMillis, millis);
        return this;
    }

    @Override
    public String toString() {
        return "count=" + count + ", failures=" + failures + ", totalMs=" + totalMillis + ", maxMs=" + maxMillis;
    }
}
