/*
 * Stand-in for the Cherrice web framework, which no package registry serves: only what the SDK's
 * Cherrice integration uses, enough to run an action through its interceptors.
 */
package com.yy.ent.cherrice;

import com.yy.ent.cherrice.interceptor.InterceptorWrapper;
import com.yy.ent.cherrice.invocation.ActionInvocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

public class CherriceContext {

    private Map<String, InterceptorWrapper> interceptors;

    public CherriceContext() {
        this.interceptors = new LinkedHashMap<String, InterceptorWrapper>();
    }

    /**
     * Runs the action for the request through the interceptors, in the order they were added.
     */
    public Return execute(HttpServletRequest request, Callable<Return> action) throws Exception {
        return new ActionInvocation(request, interceptors.values().iterator(), action).invoke();
    }

    public Map<String, InterceptorWrapper> getInterceptors() {
        return interceptors;
    }
}
