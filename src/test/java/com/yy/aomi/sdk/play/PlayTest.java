/*
 * Checks the Play hooks under the weaver. Loading Invoker registers its executor as a context
 * sized from play.pool. A request suspended on its first pass keeps one main trace across both
 * passes, counting once as an invocation and once per pass as a handling.
 */
package com.yy.aomi.sdk.play;

import com.yy.aomi.sdk.context.AbstractThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.play.aj.PlayInvokerAj;

import java.lang.reflect.Proxy;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.aspectj.lang.Aspects;
import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.Test;

import play.Invoker;
import play.Play;
import play.mvc.Http;

/**
 * Runs under the weaver, with Play's own classes (its dependencies are not on the test class path).
 */
public class PlayTest {

    @Test
    public void invokerExecutorIsRegisteredWhenPlaySetsIt() throws Exception {
        // play.pool is set before Invoker is loaded; the assertion below expects the registered
        // context to report it as the minimum.
        Play.configuration = new Properties();
        Play.configuration.setProperty("play.pool", "3");
        // Forces Invoker's class initialisation; the lookup right after relies on the registration
        // happening during it.
        Class.forName("play.Invoker");
        AbstractThreadpoolContext context = GlobalContextManager.getDefaultManager().getContexts().get(PlayInvokerAj.PLAY_EXECUTOR_ID);
        assertEquals(3, context.getMinThreads());
        // One task makes the pool start one thread, and getOwnThreads must list exactly that one.
        Invoker.executor.submit(() -> {
        }).get();
        assertEquals(1, context.getOwnThreads().size());
    }

    /**
     * The first pass of the request suspends, the second renders: the main trace runs until the
     * second pass ends, and the request counts once.
     */
    @Test
    public void suspendedRequestKeepsItsMainTraceUntilTheResumedPassEnds() throws Throwable {
        Http.Request request = new Http.Request();
        request.path = "/play/wait";
        final int[] passes = {0};
        // The proxy's proceed throws Suspend on the first call and returns null after that; a
        // one-element array lets the lambda change the counter.
        ProceedingJoinPoint joinPoint = (ProceedingJoinPoint) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProceedingJoinPoint.class}, (proxy, method, args) -> {
                    if (++passes[0] == 1) {
                        throw new Invoker.Suspend(100);
                    }
                    return null;
                });
        // Drains earlier figures, so the counts below come only from these two passes.
        TracerHolder.getTracer().takeInvokeStats();
        TracerHolder.getTracer().takeHandleStat(PlayInvokerAj.PLAY_EXECUTOR_ID);
        try {
            Aspects.aspectOf(PlayInvokerAj.class).aroundInvokeRun(joinPoint, request, null);
            fail();
        } catch (Invoker.Suspend expected) {
        }
        // The second pass finds the main trace where the first pass left it, in the request's args
        // under INVOKE_TRACE_KEY.
        Trace main = (Trace) request.args.get(PlayInvokerAj.INVOKE_TRACE_KEY);
        assertTrue(main.isRunning());
        // Nothing is counted as an invocation yet, because the suspended pass must not end the
        // main trace.
        assertTrue(TracerHolder.getTracer().takeInvokeStats().isEmpty());

        Aspects.aspectOf(PlayInvokerAj.class).aroundInvokeRun(joinPoint, request, null);
        assertFalse(main.isRunning());
        assertTrue(TracerHolder.getTracer().takeInvokeStats().get("/play/wait").toString().startsWith("count=1, failures=0,"));
        // Each pass counts as a handling, giving 2, while the invocation counted once.
        assertTrue(TracerHolder.getTracer().takeHandleStat(PlayInvokerAj.PLAY_EXECUTOR_ID).toString().startsWith("count=2, failures=0,"));
    }
}
