/*
 * AspectJ advice that hooks Spring MVC handler-mapping setup. Whenever a handler mapping's
 * adaptedInterceptors list is assigned, the tracing interceptor is inserted into it. Each
 * registered handler method's URL patterns are recorded in a shared static map. UrlKeyUtil reads
 * that map at request time to name traces, so a method not yet recorded gets the default key.
 */
package com.yy.aomi.sdk.springmvc.aj;

import com.yy.aomi.sdk.springmvc.interceptor.SpringMVCAOMIInterceptor;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.handler.MappedInterceptor;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

@Aspect
public class AbstractHandlerMappingAj {
    private final static Logger logger = LoggerFactory.getLogger(AbstractHandlerMappingAj.class);
    /**
     * Keyed by handler Method and holding the first pattern set registered for it. It is public
     * and concurrent because request threads read it while mappings are still registering.
     */
    public final static ConcurrentMap<Method, Set<String>> methodUrlMapping = new ConcurrentHashMap<Method, Set<String>>();

    @After("set(java.util.List<org.springframework.web.servlet.HandlerInterceptor> org.springframework.web.servlet.handler.AbstractHandlerMapping.adaptedInterceptors) && args(adaptedInterceptors)")
    public void afterAdaptedInterceptors(List<HandlerInterceptor> adaptedInterceptors) {
        if (null != adaptedInterceptors) {
            SpringMVCAOMIInterceptor springMVCAOMIInterceptor = new SpringMVCAOMIInterceptor();
            // When the loaded MappedInterceptor type implements HandlerInterceptor, the
            // interceptor is wrapped with null include patterns and placed at index 0, so it runs
            // before the mapping's other interceptors. Otherwise the raw interceptor is appended
            // to the end.
            if (HandlerInterceptor.class.isAssignableFrom(MappedInterceptor.class)) {
                adaptedInterceptors.add(0, new MappedInterceptor(null, springMVCAOMIInterceptor));
            } else {
                adaptedInterceptors.add(springMVCAOMIInterceptor);
            }
        } else {
            logger.warn("adaptedInterceptors is null");
        }
    }

    @After("execution(protected void org.springframework.web.servlet.handler.AbstractHandlerMethodMapping.registerHandlerMethod(..)) && args(handler, method, mapping)")
    public void afterRegisterHandlerMethod(Object handler, Method method, RequestMappingInfo mapping) {
        try {
            // Only the first registration of a Method is stored; a later one is just logged, so
            // {"/a"} followed by {"/b"} leaves {"/a"}.
            if (methodUrlMapping.get(method) == null) {
                Set<String> patterns = mapping.getPatternsCondition().getPatterns();
                methodUrlMapping.put(method, patterns);
            } else {
                logger.warn("Duplicate method url registering, method: {}", method);
            }
        } catch (Throwable t) {
            logger.warn("after register method by urls error, method: {}", method, t);
        }
    }

}
