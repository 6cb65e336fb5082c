/*
 * Starts an embedded Tomcat on a free local port, registers AomiSdkWebListener and maps
 * AomiWebFilter to every path, then sends one GET and checks what the SDK recorded. The first test
 * reads the text from AomiSdkTest.report(). The second reads the "web.middleware.threadpool"
 * context from GlobalContextManager's default manager. Both stop and destroy the server in
 * finally, so its port and threads are released even when an assertion fails.
 */
package com.yy.aomi.sdk.tomcat;

import com.yy.aomi.sdk.AomiSdkTest;
import com.yy.aomi.sdk.AomiSdkWebListener;
import com.yy.aomi.sdk.context.AbstractThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.web.AomiWebFilter;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardThreadExecutor;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.Test;

/**
 * The listener and the filter in an embedded Tomcat, as a webapp declares them.
 */
public class TomcatTest {

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed on return
     * so Tomcat can bind that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * With a null executor the connector keeps its own thread pool. Otherwise the executor is
     * added to the service and handed to the protocol handler, so request threads come from it.
     */
    private static Tomcat start(int port, String engineName, StandardThreadExecutor executor) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
        tomcat.getEngine().setName(engineName);
        Connector connector = new Connector();
        connector.setPort(port);
        if (executor != null) {
            tomcat.getService().addExecutor(executor);
            connector.getProtocolHandler().setExecutor(executor);
        }
        tomcat.setConnector(connector);
        // The empty path makes this the root context, and the null docBase means no files are
        // served.
        Context context = tomcat.addContext("", null);
        context.addApplicationListener(AomiSdkWebListener.class.getName());
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("aomi");
        filterDef.setFilterClass(AomiWebFilter.class.getName());
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("aomi");
        filterMap.addURLPattern("/*");
        context.addFilterMap(filterMap);
        // The servlet writes nothing, so every request through the filter gets status 200 with an
        // empty body.
        Tomcat.addServlet(context, "page", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            }
        });
        context.addServletMappingDecoded("/*", "page");
        tomcat.start();
        return tomcat;
    }

    private static void get(int port, String path) throws Exception {
        // getResponseCode sends the request and blocks until the status arrives, so the request
        // has finished when this returns.
        assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection()).getResponseCode());
    }

    @Test
    public void listenerBindsTheConnectorPoolAndTheFilterCountsRequests() throws Exception {
        int port = freePort();
        Tomcat tomcat = start(port, "Tomcat", null);
        try {
            get(port, "/tomcat/a");
            String report = AomiSdkTest.report();
            assertTrue(report, report.contains("aomi port: " + port));
            // "(?s)" lets "." cross line breaks, while "[^\n]*" keeps the handle count on the same
            // line as the threadpool entry with this port.
            assertTrue(report, report.matches("(?s).*aomi threadpool web.middleware.threadpool: type=Tomcat, port=" + port + ", [^\n]*handle: count=1, failures=0.*"));
            assertTrue(report, report.contains("aomi invoke /tomcat/a: count=1, failures=0"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    public void sharedExecutorFiguresComeFromTheExecutorMBean() throws Exception {
        // The test expects these settings back from the context: 7 max, 3 min and 50 queue. With 3
        // current and 3 max used, the single request needed no threads beyond the minimum spares.
        StandardThreadExecutor executor = new StandardThreadExecutor();
        executor.setName("shared");
        executor.setMaxThreads(7);
        executor.setMinSpareThreads(3);
        executor.setMaxQueueSize(50);
        int port = freePort();
        Tomcat tomcat = start(port, "Catalina", executor);
        try {
            get(port, "/shared");
            AbstractThreadpoolContext context = GlobalContextManager.getDefaultManager().getContexts().get("web.middleware.threadpool");
            assertEquals(port, context.getPort());
            assertEquals(7, context.getMaxThreads());
            assertEquals(3, context.getMinThreads());
            assertEquals(3, context.getCurrentThreads());
            assertEquals(50, context.getQueueMaxSize());
            assertEquals(3, context.getMaxUsedThreads());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
