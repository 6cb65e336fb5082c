/*
 * Ends the main request span when an asynchronous Spring MVC request completes. The advice runs
 * before the servlet async completion callback and reads the span that SpringMVCAOMIInterceptor
 * stored under HandlerAj.SPRINGMVC_AOMI_INVOKE.
 */
package com.yy.aomi.sdk.springmvc.aj;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;

import javax.servlet.AsyncEvent;
import javax.servlet.ServletRequest;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class AsyncListenerAj {
   private static final Logger logger = LoggerFactory.getLogger(AsyncListenerAj.class);
   private static final Tracer tracer = TracerHolder.getTracer();
 
   @Before("execution(public void org.springframework.web.context.request.async.StandardServletAsyncWebRequest.onComplete(javax.servlet.AsyncEvent)) && args(event)")
   public void beforeOnComplete(AsyncEvent event) {
      try {
         ServletRequest request = event.getSuppliedRequest();
         Trace invokeTrace = (Trace) request.getAttribute(HandlerAj.SPRINGMVC_AOMI_INVOKE);
         // The isRunning check skips a span that afterCompletion has already ended, so the span is
         // never ended twice.
         if(invokeTrace != null && invokeTrace.isRunning()) {
            tracer.end(invokeTrace);
         }
      } catch (Throwable t) {
          // Errors are logged and never propagated into the container's completion callback.
          logger.warn("beforeOnComplete error", t);
      }
   }
}
