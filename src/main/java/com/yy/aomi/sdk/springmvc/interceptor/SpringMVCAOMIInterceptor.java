/*
 * Spring MVC interceptor that opens and closes trace spans around each handler call. preHandle
 * names the spans after the handler's mapped URL pattern. It starts a main span once per request
 * and a thread span on every call, storing both as request attributes. afterCompletion ends the
 * thread span and then the main span if it is still running. For async requests, HandlerAj and
 * AsyncListenerAj end these spans instead, using the same attribute keys.
 */
package com.yy.aomi.sdk.springmvc.interceptor;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.springmvc.aj.HandlerAj;
import com.yy.aomi.sdk.springmvc.util.UrlKeyUtil;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;
import com.yy.aomi.sdk.tracecontext.SkipInvokeTraceContext;
import com.yy.aomi.sdk.web.AomiWebConstants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class SpringMVCAOMIInterceptor extends HandlerInterceptorAdapter 
{
    private final static Logger logger = LoggerFactory.getLogger(SpringMVCAOMIInterceptor.class);
    private static final Tracer tracer = TracerHolder.getTracer();

    /**
     * Before call web service
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception
    {
        try {
            // For example, a method mapped to /users/{id} that handles /users/7 gives the key
            // /users/{id}, while a handler that is not a HandlerMethod gives "unknown".
            String key = UrlKeyUtil.generateUrlKey(handler, request, UrlKeyUtil.DEFAULT_URL_KEY);
            RpcMsgTraceContext rpcMsgTraceContext = new RpcMsgTraceContext(key, "http");
            HandleTraceContext handleTraceContext = new HandleTraceContext(AomiWebConstants.WEB_MIDDLEWARE_THREADPOOL_MODEL_KEY);
            // start main span
            Trace invokeTrace = (Trace) request.getAttribute(HandlerAj.SPRINGMVC_AOMI_INVOKE);
            // A main span already on the request, for example from an earlier dispatch of the same
            // request, is reused rather than restarted.
            if(invokeTrace == null) {
               invokeTrace = tracer.start(rpcMsgTraceContext.getKey(), null, false, rpcMsgTraceContext, handleTraceContext);
               request.setAttribute(HandlerAj.SPRINGMVC_AOMI_INVOKE, invokeTrace);
            }
            
            // start thread pool span
            Trace threadTrace = tracer.start(rpcMsgTraceContext.getKey(), rpcMsgTraceContext, handleTraceContext, new SkipInvokeTraceContext());
            // keep span in the context
            request.setAttribute(HandlerAj.SPRINGMVC_AOMI_THREAD, threadTrace);
        } catch (Exception e) {
            // Exceptions are logged, while other throwables are swallowed without logging.
            logger.warn("aomi preHandle error", e);
        } catch (Throwable t) {
        }

        // Always true, so a tracing failure never stops the request from reaching its handler.
        return true;
    }

    /**
     * After call web service
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception
    {
        try {
            // end thread pool span
            tracer.end((Trace) request.getAttribute(HandlerAj.SPRINGMVC_AOMI_THREAD), true);
            request.removeAttribute(HandlerAj.SPRINGMVC_AOMI_THREAD);
            
            // end main span
            Trace invokeTrace = (Trace) request.getAttribute(HandlerAj.SPRINGMVC_AOMI_INVOKE);
            // Skipped when the main span has already ended, for example through AsyncListenerAj on
            // async completion.
            if(invokeTrace != null && invokeTrace.isRunning()) {
               tracer.end(invokeTrace);
            }
        } catch (Exception e) {
            // Errors are logged rather than rethrown, so tracing cannot fail request completion.
            logger.warn("aomi afterCompletion error", e);
        }
    }
}
