/*
 * Checks, under the weaver, that a new CherriceContext holds the aomi interceptor, and that
 * running actions through it records one invocation per request path, both for an action that
 * returns and for one that throws.
 */
package com.yy.aomi.sdk.cherrice;

import com.yy.aomi.sdk.core.TraceStat;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.ent.cherrice.CherriceContext;
import com.yy.ent.cherrice.Return;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Runs under the weaver: CherriceContextAj adds the interceptor when a context is set up.
 */
public class CherriceTest {

    @Test
    public void contextGetsTheInterceptorAndEachActionIsCountedEvenWhenItThrows() throws Exception {
        CherriceContext context = new CherriceContext();
        assertTrue(context.getInterceptors().containsKey("aomi-cherrice-interceptor"));
        // Drains figures left by earlier tests, so the counts below start at zero.
        TracerHolder.getTracer().takeInvokeStats();

        assertEquals("done", context.execute(new MockHttpServletRequest("GET", "/c/ok"), () -> new Return("done")).getContent());
        try {
            context.execute(new MockHttpServletRequest("GET", "/c/fail"), () -> {
                throw new IllegalStateException("action failed");
            });
            // Reaching this line means the action's exception was swallowed, but it must come back
            // to the caller.
            fail();
        } catch (IllegalStateException expected) {
        }
        Map<String, TraceStat> invoked = TracerHolder.getTracer().takeInvokeStats();
        // Only the count is asserted; the failure figure of the throwing action is not checked.
        assertTrue(invoked.toString(), invoked.get("/c/ok").toString().startsWith("count=1,"));
        assertTrue(invoked.toString(), invoked.get("/c/fail").toString().startsWith("count=1,"));
    }
}
