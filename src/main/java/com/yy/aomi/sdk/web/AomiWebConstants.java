/*
 * Shared key for the web thread pool context used by the binder and the filter.
 */
package com.yy.aomi.sdk.web;

/**
 * aomi-web相关常量
 */
public class AomiWebConstants {

    public static final String WEB_MIDDLEWARE_THREADPOOL_MODEL_KEY = "web.middleware.threadpool";

}
