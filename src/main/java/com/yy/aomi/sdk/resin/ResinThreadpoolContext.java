/*
 * Reports Resin's worker-pool metrics by reading attributes of Resin's ThreadPool MBean from the
 * platform MBean server. The MBean name is resolved once in the constructor and reused by every
 * attribute getter, while getPort queries the Port MBeans afresh on each call. Limits that the
 * MBean does not expose are filled with fixed substitutes. The pool's threads are found by
 * scanning all JVM threads for Resin's two thread classes.
 */
package com.yy.aomi.sdk.resin;

import com.yy.aomi.sdk.context.AbstractThreadpoolContext;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResinThreadpoolContext extends AbstractThreadpoolContext {

    private static final Logger logger = LoggerFactory.getLogger(ResinThreadpoolContext.class);
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    private ObjectName threadPoolObjectName;

    public ResinThreadpoolContext() {

        try {
            // The name has no wildcard, so the query returns at most that one name; if it is not
            // registered, threadPoolObjectName stays null and the attribute getters fall back to
            // 0.
            Set<ObjectName> threadPoolSet = mbs.queryNames(new ObjectName("resin:type=ThreadPool"), null);
            for (ObjectName objectName : threadPoolSet) {
                threadPoolObjectName = objectName;
            }
        } catch (Exception e) {
            logger.error("find resin executor mbean error", e);
        }
    }

    /**
     * Every getter that reads the MBean returns 0 on any lookup or cast failure, so 0 can mean
     * either an idle pool or an unreadable MBean.
     */
    @Override
    public int getActiveCount() {
        try {
            // The cast and unboxing throw on a null or non-Integer attribute, which the catch
            // turns into 0.
            return ((Integer) mbs.getAttribute(threadPoolObjectName, "ThreadActiveCount"));
        } catch (Exception e) {
            logger.error("getActiveCount error", e);
            return 0;
        }
    }

    @Override
    public int getCurrentThreads() {
        try {
            return ((Integer) mbs.getAttribute(threadPoolObjectName, "ThreadCount"));
        } catch (Exception e) {
            logger.error("getCurrentThreads error", e);
            return 0;
        }
    }

    @Override
    public int getMaxThreads() {
        try {
            return ((Integer) mbs.getAttribute(threadPoolObjectName, "ThreadMax"));
        } catch (Exception e) {
            logger.error("getMaxThreads error", e);
            return 0;
        }
    }

    @Override
    public int getMinThreads() {
        try {
            return ((Integer) mbs.getAttribute(threadPoolObjectName, "ThreadIdleMin"));
        } catch (Exception e) {
            logger.error("getMinThreads error", e);
            return 0;
        }
    }

    @Override
    public int getMaxUsedThreads() {
        // Resin's ThreadPool MBean exposes no peak count, so maxThreads is reported as the upper
        // bound, as Tomcat's internal pools do.
        return getMaxThreads();
    }

    @Override
    public int getQueueCurSize() {
        try {
            return ((Integer) mbs.getAttribute(threadPoolObjectName, "ThreadTaskQueueSize"));
        } catch (Exception e) {
            logger.error("getQueueCurSize error", e);
            return 0;
        }
    }

    @Override
    public int getQueueMaxSize() {
        // Resin's ThreadPool MBean exposes no queue limit, so it is reported as Integer.MAX_VALUE.
        return Integer.MAX_VALUE;
    }

    @Override
    public String getType() {
        return "Resin";
    }

    @Override
    public Set<Thread> getOwnThreads() {

        try {
            // Thread.getThreads is a private static method that returns the live threads; if
            // reflective access is refused, the catch returns null rather than an empty set, so
            // callers must handle null.
            Method method = Thread.class.getDeclaredMethod("getThreads");
            method.setAccessible(true);
            Thread[] threads = (Thread[]) method.invoke(null);
            Set<Thread> threadSet = new HashSet<Thread>();
            if (null != threads) {
                for (Thread thread : threads) {
                    // Matching uses the exact runtime class name of either Resin thread class, so
                    // instances of subclasses are not counted.
                    if (RESIN_THREAD_CLASS_NAME_V2.equals(thread.getClass().getName())
                            || RESIN_THREAD_CLASS_NAME_V1.equals(thread.getClass().getName())) {
                        threadSet.add(thread);
                    }
                }
            }
            return threadSet;
        } catch (Throwable e) {
            logger.warn("getOwnThreads error", e);
            return null;
        }
    }

    @Override
    public int getPort() {
        try {
            Set<ObjectName> set = mbs.queryNames(new ObjectName("resin:type=Port,*"), null);
            // Returns the port of the first Port MBean whose protocol is http; set order is
            // unspecified, so with several http ports any one may be chosen, and no match yields
            // 0.
            for (ObjectName objectName : set) {
                String protocol = (String) mbs.getAttribute(objectName, "ProtocolName");
                if (protocol != null && "http".equals(protocol)) {
                    return (Integer) mbs.getAttribute(objectName, "Port");
                }
            }
        } catch (Exception e) {
            logger.error("getPort error", e);
        }
        return 0;
    }

    /**
     * Fully qualified class names compared against each thread's runtime class in getOwnThreads.
     */
    private static final String RESIN_THREAD_CLASS_NAME_V1 = "com.caucho.env.thread1.ResinThread1";
    private static final String RESIN_THREAD_CLASS_NAME_V2 = "com.caucho.env.thread2.ResinThread2";
}
