/*
 * Exposes a ThreadPoolExecutor's sizes to the report by passing each getter through to the
 * executor. It also tracks which threads belong to the pool by swapping the executor's thread
 * factory for a wrapper that records every thread the original factory makes. The record is a
 * synchronized weak map, and getOwnThreads keeps only the live threads in it.
 */
package com.yy.aomi.sdk.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A ThreadPoolExecutor read through its own methods. Its own threads are those that its thread
 * factory makes once this context has wrapped that factory.
 */
public class DefaultThreadpoolContext extends AbstractThreadpoolContext {

    private final ThreadPoolExecutor executor;
    /**
     * Weak keys keep dead pool threads from being held. The synchronized wrapper guards puts from
     * pool threads against the read in getOwnThreads.
     */
    private final Map<Thread, Boolean> ownThreads = Collections.synchronizedMap(new WeakHashMap<Thread, Boolean>());

    public DefaultThreadpoolContext(ThreadPoolExecutor executor) {
        this.executor = executor;
        // Threads the executor made before this swap are never recorded.
        final ThreadFactory threadFactory = executor.getThreadFactory();
        executor.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = threadFactory.newThread(runnable);
                // A factory may return null to refuse a thread; the null is passed on without
                // being recorded.
                if (thread != null) {
                    ownThreads.put(thread, Boolean.TRUE);
                }
                return thread;
            }
        });
    }

    @Override
    public int getActiveCount() {
        return executor.getActiveCount();
    }

    @Override
    public int getCurrentThreads() {
        return executor.getPoolSize();
    }

    @Override
    public int getMaxThreads() {
        return executor.getMaximumPoolSize();
    }

    @Override
    public int getMinThreads() {
        return executor.getCorePoolSize();
    }

    @Override
    public int getMaxUsedThreads() {
        return executor.getLargestPoolSize();
    }

    @Override
    public int getQueueCurSize() {
        return executor.getQueue().size();
    }

    @Override
    public int getQueueMaxSize() {
        BlockingQueue<Runnable> queue = executor.getQueue();
        // Size plus remaining capacity gives the bound: a queue of 5 holding 2 gives 2 + 3 = 5.
        // Summing as long and clamping keeps a queue that reports Integer.MAX_VALUE remaining
        // while it holds items from wrapping to a negative number.
        long max = (long) queue.size() + queue.remainingCapacity();
        return (int) Math.min(max, Integer.MAX_VALUE);
    }

    @Override
    public String getType() {
        return "Default";
    }

    @Override
    public Set<Thread> getOwnThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        // Iterating a synchronizedMap's key set needs the map's lock; without it, a concurrent put
        // could throw ConcurrentModificationException.
        synchronized (ownThreads) {
            for (Thread thread : ownThreads.keySet()) {
                if (thread.isAlive()) {
                    threads.add(thread);
                }
            }
        }
        return threads;
    }

    @Override
    public int getPort() {
        // A plain executor is tied to no listening port, so it reports 0.
        return 0;
    }
}
