package com.yy.aomi.sdk.context;

import java.util.Set;

/**
 * A thread pool whose figures the SDK reports, registered in GlobalContextManager.
 */
public abstract class AbstractThreadpoolContext {

    public abstract int getActiveCount();

    public abstract int getCurrentThreads();

    public abstract int getMaxThreads();

    public abstract int getMinThreads();

    public abstract int getMaxUsedThreads();

    public abstract int getQueueCurSize();

    public abstract int getQueueMaxSize();

    public abstract String getType();

    /**
     * The pool's own threads, or null when they cannot be known.
     */
    public abstract Set<Thread> getOwnThreads();

    public abstract int getPort();

    /**
     * Called before each report, so that a context can look again for what it did not find.
     */
    public void checkContext() {
    }
}
