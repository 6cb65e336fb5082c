/*
 * Wraps each framework action invocation in a trace keyed by the request URI, built from an http
 * message context and a handle context for the web thread-pool model.
 */
package com.yy.aomi.sdk.cherrice.interceptor;

import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;
import com.yy.aomi.sdk.web.AomiWebConstants;
import com.yy.ent.cherrice.Return;
import com.yy.ent.cherrice.interceptor.Interceptor;
import com.yy.ent.cherrice.invocation.ActionInvocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CherriceAOMIInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(CherriceAOMIInterceptor.class);
    private static final Tracer tracer = TracerHolder.getTracer();

    @Override
    public Return intercept(ActionInvocation invocation) throws Exception {

        try {

            // Setup failures are only logged, so a tracing problem never blocks the action; the
            // invocation then runs without a started trace.
            try {

                String uri = invocation.getRequest().getRequestURI();
                RpcMsgTraceContext rpcMsgTraceContext = new RpcMsgTraceContext(uri, "http");
                HandleTraceContext handleTraceContext = new HandleTraceContext(
                        AomiWebConstants.WEB_MIDDLEWARE_THREADPOOL_MODEL_KEY);

                tracer.start(uri, rpcMsgTraceContext, handleTraceContext);
            } catch (Exception e) {
                logger.warn("Cherrice aomi before invoke error", e);
            }

            return invocation.invoke();

        } finally {
            // Runs on every exit, including when the action throws or trace setup failed;
            // exceptions from the action still propagate to the caller.
            tracer.end(true);
        }
    }
}
