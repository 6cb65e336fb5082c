/*
 * Checks the whole report path. Calling init twice yields one reporter thread. A pool, fixed and
 * gauged ports and one traced request are then registered, one report is captured from standard
 * error and matched, and a second report shows that the first took the figures.
 */
package com.yy.aomi.sdk;

import com.yy.aomi.sdk.context.DefaultThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.process.PortInfoLoader;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AomiSdkTest {

    /**
     * Runs one report and returns what it logged (slf4j-simple writes to System.err).
     */
    public static String report() {
        // System.err is swapped for the whole JVM, so the capture can also hold lines that other
        // threads log meanwhile; finally puts it back.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            AomiSdk.report();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void initStartsTheReportWithPortsContextsAndFigures() throws Exception {
        assertTrue(AomiSdk.init());
        assertTrue(AomiSdk.init());
        // Threads are counted by name across the JVM; a second start would make this 2.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("aomi-sdk-reporter")).count() == 1);

        // Core 1, max 2 and a queue bounded at 5 give the min, max and queue=0/5 figures matched
        // below.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(5));
        // The context wraps the factory before the first submit, which is why the worker thread
        // counts as ownThreads=1.
        GlobalContextManager.getDefaultManager().addContext("test-pool", new DefaultThreadpoolContext(executor));
        PortInfoLoader.addPortInfo(8123);
        PortInfoLoader.addPortInfoGauge(() -> 8124);
        // A gauge returning 0 must add no port line, and a throwing gauge must not break the
        // report.
        PortInfoLoader.addPortInfoGauge(() -> 0);
        PortInfoLoader.addPortInfoGauge(() -> {
            throw new IllegalStateException("no port");
        });
        Tracer tracer = TracerHolder.getTracer();
        // The trace is bound on the pool thread, so its handle figure lands under test-pool; get
        // waits until it has ended.
        executor.submit(() -> {
            tracer.start("/x", new RpcMsgTraceContext("/x", "http"), new HandleTraceContext("test-pool"));
            tracer.end(true);
        }).get();

        String report = report();
        assertTrue(report, report.contains("aomi port: 8123"));
        assertTrue(report, report.contains("aomi port: 8124"));
        assertFalse(report, report.contains("aomi port: 0"));
        // active may read 0 or 1, because the worker can still be finishing its task when the
        // report reads it.
        assertTrue(report, report.matches("(?s).*aomi threadpool test-pool: type=Default, port=0, active=[01], current=1, max=2, min=1, maxUsed=1, queue=0/5, ownThreads=1, handle: count=1, failures=0.*"));
        assertTrue(report, report.contains("aomi invoke /x: count=1, failures=0"));
        executor.shutdown();
        // The first report took the figures, so the next shows a zero handle count and no invoke
        // lines.
        String next = report();
        assertTrue(next, next.contains("handle: count=0") && !next.contains("aomi invoke"));
    }
}
