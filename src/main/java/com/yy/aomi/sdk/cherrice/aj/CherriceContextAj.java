/*
 * Adds a tracing interceptor to the framework's interceptor map each time
 * CherriceContext.interceptors is assigned, by advising the field write and putting an entry into
 * the map that was just stored.
 */
package com.yy.aomi.sdk.cherrice.aj;

import com.yy.aomi.sdk.cherrice.interceptor.CherriceAOMIInterceptor;
import com.yy.ent.cherrice.interceptor.InterceptorWrapper;

import java.util.Map;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class CherriceContextAj {

    private static final Logger logger = LoggerFactory.getLogger(CherriceContextAj.class);

    @SuppressWarnings("PointcutInspection")
    @After("set(java.util.Map<java.lang.String, com.yy.ent.cherrice.interceptor.InterceptorWrapper> com.yy.ent.cherrice.CherriceContext.interceptors) && args(interceptors)")
    public void afterSetInterceptors(Map<String, InterceptorWrapper> interceptors) {

        // Because the key is fixed, a later assignment of the same map replaces the entry rather
        // than adding a second one; any Throwable, such as from an unmodifiable map, is only
        // logged so the field write is never disrupted.
        try {
            interceptors.put("aomi-cherrice-interceptor",
                    new InterceptorWrapper(new CherriceAOMIInterceptor(), "public *(*)", null));
        } catch (Throwable e) {
            logger.error("add aomi cherrice interceptor error", e);
        }
    }
}
