package com.yy.aomi.sdk.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A started span. It is running until the tracer ends it.
 */
public class Trace {

    final String name;
    final List<TraceContext> contexts = new CopyOnWriteArrayList<TraceContext>();
    final Trace parent;
    final long startTime = System.currentTimeMillis();
    final boolean bindThread;
    /**
     * The thread's current trace when this one was bound; it becomes current again at the end.
     */
    final Trace previous;
    volatile boolean success;
    private volatile boolean running = true;

    Trace(String name, Trace parent, boolean bindThread, Trace previous, TraceContext[] contexts) {
        this.name = name;
        this.parent = parent;
        this.bindThread = bindThread;
        this.previous = previous;
        addContexts(contexts);
    }

    void addContexts(TraceContext[] contexts) {
        if (contexts != null) {
            for (TraceContext context : contexts) {
                if (context != null) {
                    this.contexts.add(context);
                }
            }
        }
    }

    /**
     * Returns false when the trace was ended already, so that it is counted once.
     */
    synchronized boolean finish(boolean success) {
        if (!running) {
            return false;
        }
        this.success = success;
        this.running = false;
        return true;
    }

    @SuppressWarnings("unchecked")
    <T extends TraceContext> T getContext(Class<T> type) {
        for (TraceContext context : contexts) {
            if (type.isInstance(context)) {
                return (T) context;
            }
        }
        return null;
    }

    public boolean isRunning() {
        return running;
    }
}
