package com.yy.aomi.sdk.process;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ports this process listens on: fixed ones, and gauges asked each time the ports are read.
 */
public class PortInfoLoader {

    private static final Logger logger = LoggerFactory.getLogger(PortInfoLoader.class);

    private static final Set<Integer> ports = new CopyOnWriteArraySet<Integer>();
    private static final CopyOnWriteArrayList<PortInfoGauge> gauges = new CopyOnWriteArrayList<PortInfoGauge>();

    public interface PortInfoGauge {
        int getPort();
    }

    public static void addPortInfo(int port) {
        ports.add(port);
    }

    public static void addPortInfoGauge(PortInfoGauge gauge) {
        gauges.add(gauge);
    }

    /**
     * The fixed ports and each gauge's current port above 0. A failing gauge is skipped.
     */
    public static Set<Integer> getPorts() {
        Set<Integer> result = new TreeSet<Integer>(ports);
        for (PortInfoGauge gauge : gauges) {
            try {
                int port = gauge.getPort();
                if (port > 0) {
                    result.add(port);
                }
            } catch (Throwable e) {
                logger.warn("get port from gauge error", e);
            }
        }
        return result;
    }
}
