/*
 * Traces Play request handling through two advices: one registers Play's invoker thread pool when
 * its static executor field is assigned, the other wraps each ActionInvoker.invoke call. Each
 * request keeps an outer trace in its args map that spans repeated invocations of that request,
 * plus an inner trace per invocation; both name the registered pool through PLAY_EXECUTOR_ID. The
 * outer trace ends only when an invocation exits without Invoker.Suspend.
 */
package com.yy.aomi.sdk.play.aj;

import com.yy.aomi.sdk.context.DefaultThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;
import com.yy.aomi.sdk.tracecontext.SkipInvokeTraceContext;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Invoker;
import play.mvc.Http;

@Aspect
public class PlayInvokerAj {

    private static final Logger logger = LoggerFactory.getLogger(PlayInvokerAj.class);
    private static final Tracer tracer = TracerHolder.getTracer();
    private static final GlobalContextManager globalContextManager = GlobalContextManager.getDefaultManager();

    public static final String PLAY_EXECUTOR_ID = "playframework-executor";
    public static final String INVOKE_TRACE_KEY = "aomi-play-trace";

    @After("set(static java.util.concurrent.ScheduledThreadPoolExecutor play.Invoker.executor) && args(executor)")
    public void afterExecutorInit(ScheduledThreadPoolExecutor executor) {
        // A null assignment is skipped, so no context is created around a missing executor.
        if (executor != null) {
            globalContextManager.addContext(PLAY_EXECUTOR_ID, new DefaultThreadpoolContext(executor));
        }
    }

    @Around("execution(public static void play.mvc.ActionInvoker.invoke(play.mvc.Http.Request, play.mvc.Http.Response)) && args(request, response)")
    public Object aroundInvokeRun(ProceedingJoinPoint thisJoinPoint, Http.Request request, Http.Response response) throws Throwable {

        // Non-null only when an earlier invocation of this same request object stored its outer
        // trace, as happens after a suspend.
        Trace invokeTrace = (Trace) request.args.get(INVOKE_TRACE_KEY);
        boolean suspend = false;

        try {

            try {

                RpcMsgTraceContext rpcMsgTraceContext = new RpcMsgTraceContext(request.path, "http");
                HandleTraceContext handleTraceContext = new HandleTraceContext(PLAY_EXECUTOR_ID);

                // The outer trace is created and stored once per request; later invocations reuse
                // it instead of starting another.
                if (invokeTrace == null) {
                    invokeTrace = tracer.start(rpcMsgTraceContext.getKey(), null, false, rpcMsgTraceContext, handleTraceContext);
                    request.args.put(INVOKE_TRACE_KEY, invokeTrace);
                }

                tracer.start(rpcMsgTraceContext.getKey(), rpcMsgTraceContext, handleTraceContext, new SkipInvokeTraceContext());
            } catch (Throwable e) {
                logger.warn("before play invoke error", e);
            }

            return thisJoinPoint.proceed();

        } catch (Invoker.Suspend se) {

            // Marks the invocation as suspended so the outer trace stays open for the request's
            // later resumption; the exception is rethrown unchanged for Play to handle.
            suspend = true;
            throw se;
        } finally {

            // The per-invocation trace is ended on every exit, while the outer trace ends only on
            // normal completion or on a failure other than a suspend.
            tracer.end(true);
            if (!suspend) {
                tracer.end(invokeTrace);
            }
        }
    }
}
