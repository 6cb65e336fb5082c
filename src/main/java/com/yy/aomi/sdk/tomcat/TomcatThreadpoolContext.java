/*
 * Adapts Tomcat's JMX MBeans to the thread pool context interface. At construction it scans
 * connector MBeans whose protocol contains HTTP: each one sets the port, and the scan stops at the
 * first connector backed by a named Executor MBean; otherwise it looks for the internal ThreadPool
 * MBean matching the connector's handler class and port. Metric getters read through getAttribute,
 * which prefers the Executor MBean and falls back to the ThreadPool MBean under a different
 * attribute name. A null result from getAttribute makes each getter return its default.
 * checkContext allows one more scan while nothing was found.
 */
package com.yy.aomi.sdk.tomcat;

import com.yy.aomi.sdk.context.AbstractThreadpoolContext;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tomcat.util.threads.TaskThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatThreadpoolContext extends AbstractThreadpoolContext {
    private static final Logger logger = LoggerFactory.getLogger(TomcatThreadpoolContext.class);

    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * Stays 0 until an HTTP connector is seen; checkContext treats 0 as "not found".
     */
    private int port;

    /**
     * Set only when the HTTP connector uses a named shared executor; when set, getAttribute reads
     * from it before the ThreadPool MBean.
     */
    private ObjectName executorObjectName;
    /**
     * ThreadPool MBean of a connector that uses its own internal pool.
     */
    private ObjectName threadpoolObjectName;

    /**
     * Default domain, kept by the no-arg constructor and when a null prefix is passed.
     */
    private String objectNameExpPrefix = "Catalina";

    public TomcatThreadpoolContext() {
        parseThreadpoolContext();
    }

    public TomcatThreadpoolContext(String objectNameExpPrefix) {
        if(objectNameExpPrefix != null) {
            this.objectNameExpPrefix = objectNameExpPrefix;
        }
        parseThreadpoolContext();
    }

    private void parseThreadpoolContext() {
        try {
            Set<ObjectName> connectorSet = mbs.queryNames(new ObjectName(objectNameExpPrefix + ":type=Connector,*"), null);
            for (ObjectName connector : connectorSet) {
                String protocol = (String) mbs.getAttribute(connector, "protocol");
                // Upper-casing makes the test case-insensitive, so "HTTP/1.1" matches while a
                // protocol string without "http", such as "AJP/1.3", is skipped.
                if (protocol != null && protocol.toUpperCase().contains("HTTP")) {
                    //存在http
                    this.port = (Integer) mbs.getAttribute(connector, "port");
                    String executorName = (String) mbs.getAttribute(connector, "executorName");
                    // "Internal" means the connector owns its thread pool, which must be located
                    // among ThreadPool MBeans; any other value is taken as the name of a shared
                    // Executor MBean.
                    if("Internal".equals(executorName)) {
                        //使用内部线程池
                        Set<ObjectName> threadpoolSet = mbs.queryNames(new ObjectName(objectNameExpPrefix + ":type=ThreadPool,*"), null);
                        String protocolHandlerClassName = (String) mbs.getAttribute(connector, "protocolHandlerClassName");
                        if(threadpoolSet != null) {
                            for(ObjectName threadpool : threadpoolSet) {
                                String name = (String) mbs.getAttribute(threadpool, "name");
                                // A pool is matched by handler class, name prefix and port: for
                                // example an Http11NioProtocol connector on 8080 takes the pool
                                // whose name starts with "http-nio" and whose port attribute is
                                // 8080. Any other handler class leaves threadpoolObjectName null.
                                if("org.apache.coyote.http11.Http11Protocol".equals(protocolHandlerClassName)
                                        && name != null
                                        && name.startsWith("http-bio")) {
                                    //regard http-bio as bio
                                    if((Integer) mbs.getAttribute(threadpool, "port") == port) {
                                        this.threadpoolObjectName = threadpool;
                                        // This break leaves only the pool loop; the connector loop
                                        // goes on, so a later HTTP connector can overwrite the
                                        // port and the chosen pool.
                                        break;
                                    }
                                } else if("org.apache.coyote.http11.Http11NioProtocol".equals(protocolHandlerClassName)
                                        && name != null
                                        && name.startsWith("http-nio")) {
                                    //regard http-nio as nio
                                    if((Integer) mbs.getAttribute(threadpool, "port") == port) {
                                        this.threadpoolObjectName = threadpool;
                                        break;
                                    }
                                } else if("org.apache.coyote.http11.Http11AprProtocol".equals(protocolHandlerClassName)
                                        && name != null
                                        && name.startsWith("http-apr")) {
                                    //regard http-apr as apr
                                    if((Integer) mbs.getAttribute(threadpool, "port") == port) {
                                        this.threadpoolObjectName = threadpool;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        this.executorObjectName = new ObjectName(objectNameExpPrefix + ":type=Executor,name=" + executorName);
                        // Ends the connector scan at the first executor-backed HTTP connector.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Fields set before the failure are kept, so the context can be partly filled.
            logger.error("find tomcat executor mbean error", e);
        }
    }

    @Override
    public int getActiveCount() {
        // Each getter passes the Executor attribute name first and the ThreadPool one second; the
        // value is 0 when neither MBean is available.
        Object value = getAttribute("activeCount", "currentThreadsBusy");
        return value != null ? (Integer) value : 0;
    }

    @Override
    public int getCurrentThreads() {
        Object value = getAttribute("poolSize", "currentThreadCount");
        return value != null ? (Integer) value : 0;
    }

    @Override
    public int getMaxThreads() {
        Object value = getAttribute("maxThreads", "maxThreads");
        return value != null ? (Integer) value : 0;
    }

    @Override
    public int getMinThreads() {
        Object value = getAttribute("minSpareThreads", "minSpareThreads");
        return value != null ? (Integer) value : 0;
    }

    @Override
    public int getMaxUsedThreads() {
        // The ThreadPool MBean has no counterpart here, so internal pools report maxThreads as the
        // largest size used.
        Object value = getAttribute("largestPoolSize", null);
        return value != null ? (Integer) value : getMaxThreads();
    }

    @Override
    public int getQueueCurSize() {
        Object value = getAttribute("queueSize", null);
        return value != null ? (Integer) value : 0;
    }

    @Override
    public int getQueueMaxSize() {
        Object value = getAttribute("maxQueueSize", null);
        // An unknown queue bound is reported as Integer.MAX_VALUE, meaning unbounded.
        return value != null ? (Integer) value : Integer.MAX_VALUE;
    }

    @Override
    public String getType() {
        return "Tomcat";
    }

    @Override
    public Set<Thread> getOwnThreads() {
        // The Executor's namePrefix or the ThreadPool's name serves as the thread-name prefix to
        // match.
        Object prefix = getAttribute("namePrefix", "name");
        if(prefix != null && prefix instanceof String) {
            try {
                // getThreads is a private static method of Thread reached by reflection; any
                // failure, including refused access, is caught below and yields null.
                Method method = Thread.class.getDeclaredMethod("getThreads");
                method.setAccessible(true);
                Thread[] threads = (Thread[]) method.invoke(null);
                Set<Thread> threadSet = new HashSet<Thread>();
                if(threads != null) {
                    for(Thread thread : threads) {
                        String name = thread.getName();
                        // The exact class test leaves out subclasses of TaskThread as well as
                        // other threads sharing the prefix.
                        if(name != null && name.startsWith((String) prefix) && thread.getClass() == TaskThread.class) {
                            threadSet.add(thread);
                        }
                    }
                }
                return threadSet;
            } catch (Throwable e) {
                logger.warn("getOwnThreads error", e);
                return null;
            }
        } else {
            logger.warn("prefix is null while getting tomcat own threads");
            return null;
        }
    }

    @Override
    public int getPort() {
        return this.port;
    }

    /**
     * When both MBean names are set, the Executor wins. A null attribute name skips that kind of
     * MBean: getQueueCurSize with only a ThreadPool MBean returns null. MBean errors are logged
     * and also give null.
     */
    private Object getAttribute(String executorAttributeName, String threadpoolAttributeName) {
        try {
            if(executorObjectName != null && executorAttributeName != null) {
                return mbs.getAttribute(executorObjectName, executorAttributeName);
            } else if(threadpoolObjectName != null && threadpoolAttributeName != null) {
                return mbs.getAttribute(threadpoolObjectName, threadpoolAttributeName);
            }
        } catch (Exception e) {
            logger.warn("getAttribute error with executorAttributeName: {}, threadpoolAttributeName: {}", executorAttributeName, threadpoolAttributeName, e);
        }
        return null;
    }

    @Override
    public void checkContext() {
        // A re-scan happens only when the first scan found nothing; once the port or either MBean
        // name is set, there is no retry.
        if(port == 0 && executorObjectName == null && threadpoolObjectName == null) {
            parseThreadpoolContext();
            logger.info("parseThreadpoolContext again");
        }
    }

}
