/*
 * Servlet filter that wraps the rest of the filter chain in a trace for each HTTP request. The
 * trace carries the request URI as an "http" message context. It also carries a handle context
 * keyed by the same constant that TomcatAOMIBinder uses to register the thread pool context.
 * Tracing errors are logged and never stop the request, and the trace is ended in finally whether
 * the chain returns or throws.
 */
package com.yy.aomi.sdk.web;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * web filter，相关监控数据的入口
 */
public class AomiWebFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(AomiWebFilter.class);

    private static final Tracer tracer = TracerHolder.getTracer();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Stays null for non-HTTP requests or when starting the trace fails; tracer.end is still
        // called with it.
        Trace trace = null;
        try {
            // The inner try keeps tracing errors apart, so chain.doFilter runs even when starting
            // the trace fails.
            try {
                if(request instanceof HttpServletRequest) {
                    String uri = ((HttpServletRequest) request).getRequestURI();
                    RpcMsgTraceContext rpcMsgTraceContext = new RpcMsgTraceContext(uri, "http");
                    HandleTraceContext handleTraceContext = new HandleTraceContext(AomiWebConstants.WEB_MIDDLEWARE_THREADPOOL_MODEL_KEY);
                    trace = tracer.start(uri, rpcMsgTraceContext, handleTraceContext);
                }
            } catch (Throwable e) {
                logger.error("before request exec error", e);
            }

            chain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws, so every started trace is ended.
            tracer.end(trace);
        }
    }

    @Override
    public void destroy() {
    }
}
