/*
 * Stand-in for the Cherrice web framework, which no package registry serves: one action's run
 * through the interceptors.
 */
package com.yy.ent.cherrice.invocation;

import com.yy.ent.cherrice.Return;
import com.yy.ent.cherrice.interceptor.InterceptorWrapper;

import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

public class ActionInvocation {

    private final HttpServletRequest request;
    private final Iterator<InterceptorWrapper> interceptors;
    private final Callable<Return> action;

    public ActionInvocation(HttpServletRequest request, Iterator<InterceptorWrapper> interceptors, Callable<Return> action) {
        this.request = request;
        this.interceptors = interceptors;
        this.action = action;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Runs the next interceptor, or the action once none is left.
     */
    public Return invoke() throws Exception {
        if (interceptors.hasNext()) {
            return interceptors.next().getInterceptor().intercept(this);
        }
        return action.call();
    }
}
