/*
 * Stand-in for the Cherrice web framework, which no package registry serves.
 */
package com.yy.ent.cherrice.interceptor;

import com.yy.ent.cherrice.Return;
import com.yy.ent.cherrice.invocation.ActionInvocation;

public interface Interceptor {

    Return intercept(ActionInvocation invocation) throws Exception;
}
