package com.yy.aomi.sdk.core;

import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;
import com.yy.aomi.sdk.tracecontext.SkipInvokeTraceContext;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Starts and ends traces, and counts each ended trace: under its name as an invocation when it
 * carries a RpcMsgTraceContext and no SkipInvokeTraceContext, and under its HandleTraceContext's
 * key as a handling when it was bound to a thread.
 */
public class Tracer {

    private final ThreadLocal<Trace> current = new ThreadLocal<Trace>();
    private final ConcurrentMap<String, TraceStat> invokeStats = new ConcurrentHashMap<String, TraceStat>();
    private final ConcurrentMap<String, TraceStat> handleStats = new ConcurrentHashMap<String, TraceStat>();

    /**
     * Starts a trace under this thread's current trace and makes it the current one.
     */
    public Trace start(String name, TraceContext... contexts) {
        return start(name, current.get(), true, contexts);
    }

    public Trace start(String name, Trace parent, boolean bindThread, TraceContext... contexts) {
        Trace trace = new Trace(name, parent, bindThread, bindThread ? current.get() : null, contexts);
        if (bindThread) {
            current.set(trace);
        }
        return trace;
    }

    /**
     * Ends this thread's current trace.
     */
    public void end(boolean success) {
        end(current.get(), success);
    }

    /**
     * Ends the trace as a success, after adding the contexts to it.
     */
    public void end(Trace trace, TraceContext... contexts) {
        if (trace != null && trace.isRunning()) {
            trace.addContexts(contexts);
            end(trace, true);
        }
    }

    public void end(Trace trace, boolean success) {
        if (trace == null || !trace.finish(success)) {
            return;
        }
        if (trace.bindThread && current.get() == trace) {
            Trace previous = trace.previous;
            while (previous != null && !previous.isRunning()) {
                previous = previous.previous;
            }
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
        long millis = System.currentTimeMillis() - trace.startTime;
        if (trace.getContext(RpcMsgTraceContext.class) != null && trace.getContext(SkipInvokeTraceContext.class) == null) {
            add(invokeStats, trace.name, millis, success);
        }
        HandleTraceContext handleTraceContext = trace.getContext(HandleTraceContext.class);
        if (handleTraceContext != null && trace.bindThread) {
            add(handleStats, handleTraceContext.getKey(), millis, success);
        }
    }

    private static void add(ConcurrentMap<String, TraceStat> stats, String key, long millis, boolean success) {
        if (key != null) {
            stats.compute(key, (k, stat) -> (stat == null ? new TraceStat() : stat).add(millis, success));
        }
    }

    /**
     * Takes the invoke figures gathered since the last call, by trace name.
     */
    public Map<String, TraceStat> takeInvokeStats() {
        Map<String, TraceStat> taken = new TreeMap<String, TraceStat>();
        for (String name : invokeStats.keySet()) {
            TraceStat stat = invokeStats.remove(name);
            if (stat != null) {
                taken.put(name, stat);
            }
        }
        return taken;
    }

    /**
     * Takes the handle figures gathered for the key since the last call.
     */
    public TraceStat takeHandleStat(String key) {
        TraceStat stat = handleStats.remove(key);
        return stat != null ? stat : new TraceStat();
    }
}
