/*
 * Stand-in for the Cherrice web framework, which no package registry serves: an interceptor with
 * the action pattern it is added for. The stand-in runs every interceptor for every action.
 */
package com.yy.ent.cherrice.interceptor;

public class InterceptorWrapper {

    private final Interceptor interceptor;

    public InterceptorWrapper(Interceptor interceptor, String pattern, String excludePattern) {
        this.interceptor = interceptor;
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }
}
