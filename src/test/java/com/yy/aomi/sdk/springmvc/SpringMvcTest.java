/*
 * Checks that requests run through a standalone MockMvc are recorded by the tracer from
 * TracerHolder. Each handled dispatch adds to the "web.middleware.threadpool" handle stat. A
 * finished request adds an invoke stat keyed by its mapping pattern, not its concrete path. Each
 * test first calls the take methods to discard counts left by earlier tests, so its assertions see
 * only its own requests.
 */
package com.yy.aomi.sdk.springmvc;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.springmvc.aj.HandlerAj;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Runs under the weaver (surefire's -javaagent) with the SDK's META-INF/aop.xml.
 */
public class SpringMvcTest {

    @Controller
    public static class HelloController {

        @RequestMapping("/hello/{name}")
        @ResponseBody
        public String hello(@PathVariable("name") String name) {
            return name;
        }

        @RequestMapping("/async/{name}")
        @ResponseBody
        public Callable<String> async(@PathVariable("name") String name) {
            // Returning a Callable starts Spring MVC async processing, so the first dispatch ends
            // before the value exists; the value is rendered only by a later async dispatch.
            return () -> name;
        }
    }

    private final Tracer tracer = TracerHolder.getTracer();
    private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new HelloController()).build();


    @Test
    public void requestIsCountedUnderItsUrlPattern() throws Exception {
        tracer.takeInvokeStats();
        tracer.takeHandleStat("web.middleware.threadpool");
        mvc.perform(get("/hello/a"));
        mvc.perform(get("/hello/b"));
        // The two paths "/hello/a" and "/hello/b" both match "/hello/{name}", so they add up under
        // that one key to count=2.
        assertTrue(tracer.takeInvokeStats().get("/hello/{name}").toString().startsWith("count=2, failures=0,"));
        assertTrue(tracer.takeHandleStat("web.middleware.threadpool").toString().startsWith("count=2, failures=0,"));
    }

    @Test
    public void asyncMainSpanEndsOnceAfterHandlerAjEndsTheFirstThreadSpan() throws Exception {
        tracer.takeInvokeStats();
        tracer.takeHandleStat("web.middleware.threadpool");
        MvcResult result = mvc.perform(get("/async/x")).andReturn();
        MockHttpServletRequest request = result.getRequest();
        // After the first dispatch the main span is still running and its thread attribute is
        // gone. One handle is counted, but no invoke stat exists yet because the main span has not
        // ended.
        Trace main = (Trace) request.getAttribute(HandlerAj.SPRINGMVC_AOMI_INVOKE);
        assertTrue(main.isRunning());
        assertNull(request.getAttribute(HandlerAj.SPRINGMVC_AOMI_THREAD));
        assertTrue(tracer.takeHandleStat("web.middleware.threadpool").toString().startsWith("count=1, failures=0,"));
        assertTrue(tracer.takeInvokeStats().isEmpty());

        // Waits for the Callable's value so the async dispatch below has a result to render.
        result.getAsyncResult();
        mvc.perform(asyncDispatch(result));
        // The async dispatch ends the main span once, which yields the single invoke stat. Its
        // handle count is 1 again because the earlier take already removed the first one.
        assertFalse(main.isRunning());
        assertTrue(tracer.takeInvokeStats().get("/async/{name}").toString().startsWith("count=1, failures=0,"));
        assertTrue(tracer.takeHandleStat("web.middleware.threadpool").toString().startsWith("count=1, failures=0,"));
    }
}
