/*
 * Closes the per-thread span for requests that switch to asynchronous processing. After
 * HandlerAdapter.handle returns normally with concurrent handling started, the servlet thread is
 * released while the work continues elsewhere. The thread span stored by SpringMVCAOMIInterceptor
 * is therefore ended here, while the main span stays open for AsyncListenerAj. The two attribute
 * names are the request keys shared by all of these classes for both spans.
 */
package com.yy.aomi.sdk.springmvc.aj;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.async.WebAsyncManager;
import org.springframework.web.context.request.async.WebAsyncUtils;

@Aspect
public class HandlerAj {
    private static final Logger logger = LoggerFactory.getLogger(HandlerAj.class);
    private static final Tracer tracer = TracerHolder.getTracer();
    public static final String SPRINGMVC_AOMI_INVOKE = "com.yy.aomi.sdk.springmvc.aomi.invoke";
    public static final String SPRINGMVC_AOMI_THREAD = "com.yy.aomi.sdk.springmvc.aomi.thread";

    @Pointcut("execution(org.springframework.web.servlet.ModelAndView org.springframework.web.servlet.HandlerAdapter.handle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)) && args(request, response, handler)")
    public void handle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    }

    /**
     * Runs only on normal return; if handle throws, both spans are left to the interceptor's
     * afterCompletion.
     */
    @AfterReturning("handle(request, response, handler)")
    public void afterHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        try {
            // If no async manager is on the request, the resulting NullPointerException is caught
            // below and logged.
            WebAsyncManager asyncManager = (WebAsyncManager)request.getAttribute(WebAsyncUtils.WEB_ASYNC_MANAGER_ATTRIBUTE);
            if(asyncManager.isConcurrentHandlingStarted()) {
                // end thread span
                tracer.end((Trace) request.getAttribute(SPRINGMVC_AOMI_THREAD), true);
                // Removing the attribute means later reads on this request find no thread span.
                request.removeAttribute(SPRINGMVC_AOMI_THREAD);
            }
        } catch (Throwable t) {
            logger.warn("afterHandle error", t);
        }
    }
}
