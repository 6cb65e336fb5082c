/*
 * Initialises the SDK when the servlet context starts and, only if that initialisation returns
 * true, attaches thread-pool monitoring for whichever servlet container is detected; context
 * shutdown only logs.
 */
package com.yy.aomi.sdk;

import com.yy.aomi.sdk.resin.ResinAOMIBinder;
import com.yy.aomi.sdk.tomcat.TomcatAOMIBinder;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class AomiSdkWebListener implements ServletContextListener {

    private static final Logger logger = LoggerFactory.getLogger(AomiSdkWebListener.class);

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        logger.info("AomiSdkWebListener contextInitialized...");
        if (AomiSdk.init()) {
            bindContext();
        }
    }

    /**
     * Tomcat is probed first and Resin only when Tomcat is absent, so at most one binder runs; if
     * neither container is detected, nothing is bound.
     */
    private static void bindContext() {

        TomcatAOMIBinder tomcatAOMIBinder = new TomcatAOMIBinder();
        if (tomcatAOMIBinder.tomcatExists()) {
            tomcatAOMIBinder.bind();
        } else {

            ResinAOMIBinder resinAOMIBinder = new ResinAOMIBinder();
            if (resinAOMIBinder.resinExists()) {
                resinAOMIBinder.bind();
            }
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        logger.info("AomiSdkWebListener contextDestroyed...");
    }
}
