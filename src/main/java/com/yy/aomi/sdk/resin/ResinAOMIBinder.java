/*
 * Detects a Resin container through its JMX port MBeans, then registers a Resin thread-pool
 * context together with a port gauge backed by that context.
 */
package com.yy.aomi.sdk.resin;

import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.process.PortInfoLoader;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ResinAOMIBinder {

    private static final GlobalContextManager globalContextManager = GlobalContextManager.getDefaultManager();
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    public boolean resinExists() {
        try {
            // True when at least one MBean matches the Port pattern; a null or empty result, or
            // any JMX error, is treated as Resin not being present.
            Set<ObjectName> set = mbs.queryNames(new ObjectName("resin:type=Port,*"), null);
            return !(set == null || set.size() == 0);
        } catch (Exception e) {
            return false;
        }
    }

    public void bind() {
        ResinThreadpoolContext resinThreadpoolContext = new ResinThreadpoolContext();
        globalContextManager.addContext(WEB_MIDDLEWARE_THREADPOOL_MODEL_KEY, resinThreadpoolContext);
        // The gauge delegates to the context on every call, so the port is read from JMX when it
        // is queried rather than at bind time.
        PortInfoLoader.addPortInfoGauge(new PortInfoLoader.PortInfoGauge() {

            @Override
            public int getPort() {
                return resinThreadpoolContext.getPort();
            }
        });
    }

    public static final String WEB_MIDDLEWARE_THREADPOOL_MODEL_KEY = "web.middleware.threadpool";
}
