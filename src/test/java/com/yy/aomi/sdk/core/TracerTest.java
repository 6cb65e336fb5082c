/*
 * Exercises Tracer on its own instance, so the shared holder's figures are untouched. It covers
 * bound and unbound traces, repeated and null ends, the chain back to a previous current trace,
 * and contexts added at the end.
 */
package com.yy.aomi.sdk.core;

import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;
import com.yy.aomi.sdk.tracecontext.SkipInvokeTraceContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TracerTest {

    private final Tracer tracer = new Tracer();

    private String invoked() {
        // Strips the timing figures, which vary by run, leaving count and failures to compare.
        return tracer.takeInvokeStats().toString().replaceAll(", totalMs=\\d+, maxMs=\\d+", "");
    }

    private String handled(String key) {
        return tracer.takeHandleStat(key).toString().replaceAll(", totalMs=\\d+, maxMs=\\d+", "");
    }

    @Test
    public void boundTraceCountsAsInvokeAndHandle() {
        tracer.start("/a", new RpcMsgTraceContext("/a", "http"), new HandleTraceContext("pool"));
        tracer.end(false);
        assertEquals("{/a=count=1, failures=1}", invoked());
        assertEquals("count=1, failures=1", handled("pool"));
    }

    @Test
    public void unboundMainSpanAndSkipInvokeThreadSpanCountOnceEach() {
        // The unbound main span is not made current, so the next start finds no current trace and
        // binds its own.
        Trace main = tracer.start("/b", null, false, new RpcMsgTraceContext("/b", "http"), new HandleTraceContext("pool"));
        tracer.start("/b", new RpcMsgTraceContext("/b", "http"), new HandleTraceContext("pool"), new SkipInvokeTraceContext());
        // The bound span counts as a handling but is skipped as an invocation; ending it leaves
        // main running.
        tracer.end(true);
        assertTrue(main.isRunning());
        // Ending main counts the invocation, and being unbound it adds no handle figure, so each
        // kind counts once.
        tracer.end(main);
        assertEquals("{/b=count=1, failures=0}", invoked());
        assertEquals("count=1, failures=0", handled("pool"));
    }

    @Test
    public void endingNullOrAnEndedTraceDoesNothing() {
        Trace trace = tracer.start("/c", new RpcMsgTraceContext("/c", "http"));
        tracer.end(null, true);
        tracer.end((Trace) null);
        // The first real end records a failure; later ends find the trace finished and add
        // nothing.
        tracer.end(trace, false);
        tracer.end(trace);
        // The earlier end cleared the thread's current trace, so this resolves to end(null, true)
        // and returns.
        tracer.end(true);
        assertEquals("{/c=count=1, failures=1}", invoked());
    }

    @Test
    public void previousTraceIsCurrentAgainAfterAnEnd() {
        Trace outer = tracer.start("outer");
        Trace inner = tracer.start("inner");
        // An unbound start leaves inner current, so the next end(true) ends inner, not main.
        tracer.start("main", null, false);
        tracer.end(true);
        assertFalse(inner.isRunning());
        assertTrue(outer.isRunning());
        // outer became current again through inner's previous link.
        tracer.end(true);
        assertFalse(outer.isRunning());
    }

    @Test
    public void endWithContextsAddsThemFirst() {
        Trace trace = tracer.start("/d", null, false);
        // The contexts are added before the finish, so the RpcMsgTraceContext makes this trace
        // count as an invocation.
        tracer.end(trace, new RpcMsgTraceContext("/d", "http"));
        assertEquals("{/d=count=1, failures=0}", invoked());
    }
}
