/*
 * Runs the SDK's periodic report. init starts at most one daemon thread, which sleeps for one
 * interval and then calls report. report logs the ports from PortInfoLoader, then each context in
 * the default GlobalContextManager with the handle figures the tracer gathered under its key, then
 * the invoke figures by trace name. Both take calls remove what they return, so each report covers
 * only the traces ended since the previous one.
 */
package com.yy.aomi.sdk;

import com.yy.aomi.sdk.context.AbstractThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.core.TraceStat;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.process.PortInfoLoader;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the SDK: one daemon thread that writes the report every 60 seconds.
 */
public class AomiSdk {

    private static final Logger logger = LoggerFactory.getLogger(AomiSdk.class);

    /**
     * 60 * 1000 = 60000 ms; the startup log divides by 1000 and prints 60.
     */
    private static final long REPORT_INTERVAL_MILLIS = 60 * 1000L;

    /**
     * Set only after the thread has started, so a failed attempt leaves it null and the next init
     * tries again; it is guarded by init's class lock.
     */
    private static Thread reporter;

    /**
     * Starts the reporter on the first call; later calls start nothing. Returns false when it could
     * not be started, and a later call tries again.
     */
    public static synchronized boolean init() {
        // A thread that has since stopped after an interrupt still leaves reporter set, so no
        // second thread starts.
        if (reporter != null) {
            return true;
        }
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // The sleep comes first, so the first report appears a full interval
                            // after init, not at once.
                            Thread.sleep(REPORT_INTERVAL_MILLIS);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop for good.
                            return;
                        }
                        report();
                    }
                }
            }, "aomi-sdk-reporter");
            // As a daemon, the reporter does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            reporter = thread;
            logger.info("aomi sdk started, reporting every {} s", REPORT_INTERVAL_MILLIS / 1000);
            return true;
        } catch (Throwable e) {
            logger.error("aomi sdk init error", e);
            return false;
        }
    }

    /**
     * Writes one INFO line per port, thread pool context and invoked trace name. Nothing thrown
     * here leaves it.
     */
    static void report() {
        try {
            for (Integer port : PortInfoLoader.getPorts()) {
                logger.info("aomi port: {}", port);
            }
        } catch (Throwable e) {
            logger.error("report ports error", e);
        }
        // This key also takes that pool's handle figures, so a HandleTraceContext key must equal
        // the registration key for its counts to appear.
        for (Map.Entry<String, AbstractThreadpoolContext> entry : GlobalContextManager.getDefaultManager().getContexts().entrySet()) {
            // Each context has its own try, so one failing context does not stop the rest of the
            // report.
            try {
                AbstractThreadpoolContext context = entry.getValue();
                context.checkContext();
                Set<Thread> ownThreads = context.getOwnThreads();
                // A null thread set prints as unknown. takeHandleStat removes the key's figures,
                // so the next report starts from zero.
                logger.info("aomi threadpool {}: type={}, port={}, active={}, current={}, max={}, min={}, maxUsed={}, queue={}/{}, ownThreads={}, handle: {}",
                        entry.getKey(), context.getType(), context.getPort(), context.getActiveCount(),
                        context.getCurrentThreads(), context.getMaxThreads(), context.getMinThreads(),
                        context.getMaxUsedThreads(), context.getQueueCurSize(), context.getQueueMaxSize(),
                        ownThreads != null ? ownThreads.size() : "unknown",
                        TracerHolder.getTracer().takeHandleStat(entry.getKey()));
            } catch (Throwable e) {
                logger.error("report threadpool context " + entry.getKey() + " error", e);
            }
        }
        try {
            // takeInvokeStats returns a TreeMap, so invoke lines come out in name order.
            for (Map.Entry<String, TraceStat> entry : TracerHolder.getTracer().takeInvokeStats().entrySet()) {
                logger.info("aomi invoke {}: {}", entry.getKey(), entry.getValue());
            }
        } catch (Throwable e) {
            logger.error("report invokes error", e);
        }
    }
}
