/*
 * Registers MBeans on the platform server under Resin 4's names, runs the web listener's startup
 * and checks the report. Only the http port is reported, and the Resin thread pool is tied to that
 * port with figures read from the MBean.
 */
package com.yy.aomi.sdk.resin;

import com.yy.aomi.sdk.AomiSdkTest;
import com.yy.aomi.sdk.AomiSdkWebListener;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The listener on a JVM whose MBeans are named and shaped as Resin 4 registers them.
 */
public class ResinTest {

    /**
     * Getters named as the port MBean's attributes; StandardMBean exposes them as ProtocolName and
     * Port.
     */
    public interface Port {
        String getProtocolName();

        Integer getPort();
    }

    public interface ThreadPool {
        Integer getThreadActiveCount();

        Integer getThreadCount();

        Integer getThreadMax();

        Integer getThreadIdleMin();

        Integer getThreadTaskQueueSize();
    }

    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * Attributes come as name, value pairs, and each name becomes a getter name mapped to its
     * value; the dynamic proxy answers each getter by its method name. StandardMBean wraps the
     * proxy so the interface defines the attributes.
     */
    private static <T> ObjectName register(String name, Class<T> type, Object... attributes) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        // Attributes must come in pairs, or the last index read runs past the array.
        for (int i = 0; i < attributes.length; i += 2) {
            values.put("get" + attributes[i], attributes[i + 1]);
        }
        Object mbean = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> values.get(method.getName()));
        // Returns the name actually registered, which the finally block unregisters.
        return mbs.registerMBean(new StandardMBean(type.cast(mbean), type), new ObjectName(name)).getObjectName();
    }

    @Test
    public void listenerBindsResinPoolAndHttpPort() throws Exception {
        // One https and one http port, so the test can see that only the http one is chosen.
        ObjectName[] names = {
                register("resin:type=Port,name=INADDR_ANY-8443", Port.class, "ProtocolName", "https", "Port", 8443),
                register("resin:type=Port,name=INADDR_ANY-8091", Port.class, "ProtocolName", "http", "Port", 8091),
                register("resin:type=ThreadPool", ThreadPool.class, "ThreadActiveCount", 2, "ThreadCount", 9,
                        "ThreadMax", 256, "ThreadIdleMin", 4, "ThreadTaskQueueSize", 1)};
        try {
            new AomiSdkWebListener().contextInitialized(null);
            String report = AomiSdkTest.report();
            assertTrue(report, report.contains("aomi port: 8091"));
            assertTrue(report, !report.contains("aomi port: 8443"));
            // maxUsed and the queue maximum are expected as 256 and Integer.MAX_VALUE, though the
            // ThreadPool MBean has no attributes for them; port=8091 ties the pool to the http
            // port.
            assertTrue(report, report.contains("aomi threadpool web.middleware.threadpool: type=Resin, port=8091, active=2, current=9, max=256, min=4, maxUsed=256, queue=1/2147483647, "));
        } finally {
            // Unregistering in finally keeps the names free for later tests in the same JVM, where
            // registering a name again would fail.
            for (ObjectName name : names) {
                mbs.unregisterMBean(name);
            }
        }
    }
}
