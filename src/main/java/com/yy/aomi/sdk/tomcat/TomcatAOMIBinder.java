/*
 * Detects whether Tomcat has registered JMX MBeans in the platform MBean server and, on bind,
 * registers a Tomcat thread pool context under the web middleware key and records its HTTP port.
 * Detection runs in the constructor, so tomcatExists reports the state seen at construction time.
 * bind builds the context with the detected domain prefix; when the port is not yet known, it
 * installs a port gauge that retries the lookup each time the port is read.
 */
package com.yy.aomi.sdk.tomcat;

import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.process.PortInfoLoader;
import com.yy.aomi.sdk.web.AomiWebConstants;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatAOMIBinder {
    private static final Logger logger = LoggerFactory.getLogger(TomcatAOMIBinder.class);

    private static final GlobalContextManager globalContextManager = GlobalContextManager.getDefaultManager();

    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * JMX domain found by detection, "Catalina" or "Tomcat"; stays null when nothing was found,
     * and TomcatThreadpoolContext then keeps its own "Catalina" default.
     */
    private String objectNameExpPrefix;
    private boolean isExist = false;

    public TomcatAOMIBinder() {
        parseTomcatMbeanContext();
    }

    /**
     * 尝试访问tomcat mbean
     */
    public void parseTomcatMbeanContext() {
        String nameExpPrefix = "Catalina";
        try {
            // Connector MBeans in the Catalina domain are tried first; if there are none, any
            // MBean in the Tomcat domain counts as presence and the prefix switches to "Tomcat".
            Set<ObjectName> set = mbs.queryNames(new ObjectName(nameExpPrefix + ":type=Connector,*"), null);
            if(set == null || set.size() == 0) {
                set = mbs.queryNames(new ObjectName("Tomcat:type=*"), null);
                nameExpPrefix = "Tomcat";
            }
            this.isExist = set != null && !set.isEmpty();
            if(isExist) {
                this.objectNameExpPrefix = nameExpPrefix;
            }
        } catch (Exception e) {
            // A malformed ObjectName or an MBean server failure is treated as Tomcat being absent.
            this.isExist = false;
        }
    }

    public boolean tomcatExists() {
        return this.isExist;
    }

    /**
     * 绑定tomcat信息
     */
    public void bind() {
        final TomcatThreadpoolContext tomcatThreadpoolContext = new TomcatThreadpoolContext(this.objectNameExpPrefix);
        globalContextManager.addContext(AomiWebConstants.WEB_MIDDLEWARE_THREADPOOL_MODEL_KEY, tomcatThreadpoolContext);
        int port = tomcatThreadpoolContext.getPort();
        if(port > 0) {
            PortInfoLoader.addPortInfo(port);
        } else {
            logger.warn("Can not load tomcat http listening port,will load when sdk report!");
            // The gauge asks the context to re-scan only while its port is still unset;
            // checkContext re-parses only when the port and both MBean names are all still empty.
            PortInfoLoader.addPortInfoGauge(new PortInfoLoader.PortInfoGauge() {
                @Override
                public int getPort() {
                    if(tomcatThreadpoolContext.getPort() <= 0) {
                        tomcatThreadpoolContext.checkContext();
                    }
                    return tomcatThreadpoolContext.getPort();
                }
            });
        }
    }

}
