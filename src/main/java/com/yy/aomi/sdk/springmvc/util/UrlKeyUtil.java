package com.yy.aomi.sdk.springmvc.util;

import com.yy.aomi.sdk.springmvc.aj.AbstractHandlerMappingAj;

import java.lang.reflect.Method;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.util.UrlPathHelper;

/**
 * Utils for spring MVC url path.
 */
public class UrlKeyUtil {
    public static final String DEFAULT_URL_KEY = "unknown";

    private final static AntPathMatcher antPathMatcher = new AntPathMatcher();
    private final static UrlPathHelper urlPathHelper = new UrlPathHelper();

    /**
     * Generate url key, uses to be a part of trace name.
     *
     * @param handler    handler.
     * @param request    request.
     * @param defaultKey default key, use when handler is not a instance of {@link HandlerMethod} or can't find url through handler.
     * @return url key.
     */
    public static String generateUrlKey(final Object handler, final HttpServletRequest request, final String defaultKey) {
        // Only a HandlerMethod carries a Method to look up.
        if (null != handler && handler instanceof HandlerMethod) {
            String uri = urlPathHelper.getLookupPathForRequest(request);
            Method method = ((HandlerMethod) handler).getMethod();
            Set<String> patterns = AbstractHandlerMappingAj.methodUrlMapping.get(method);
            if (null != patterns) {
                // A single pattern is returned without checking the request path.
                if (patterns.size() == 1) {
                    return patterns.iterator().next();
                }

                // The first matching pattern in set order wins. For example, patterns "/a/{id}"
                // and "/b" with path "/a/7" give "/a/{id}".
                for (String pattern : patterns) {
                    if (antPathMatcher.match(pattern, uri)) {
                        return pattern;
                    }
                }
            }
        }
        // Also returned when the method was never registered or no pattern matches.
        return defaultKey;
    }
}
