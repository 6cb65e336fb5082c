package com.yy.aomi.sdk.cherrice.aj;

import com.yy.aomi.sdk.cherrice.interceptor.CherriceAOMIInterceptor;
import com.yy.ent.cherrice.interceptor.InterceptorWrapper;

import java.util.Map;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class CherriceContextAj {

    private static final Logger logger = LoggerFactory.getLogger(CherriceContextAj.class);

    static {
        // A failure creating the singleton is kept here so that aspectOf can report it as the
        // cause, instead of class loading failing.
        try {
            CherriceContextAj.initPerSingleton();
        } catch (Throwable e) {
            CherriceContextAj.initFailureCause = e;
        }
    }

    @SuppressWarnings("PointcutInspection")
    @After("set(java.util.Map<java.lang.String, com.yy.ent.cherrice.interceptor.InterceptorWrapper> com.yy.ent.cherrice.CherriceContext.interceptors) && args(interceptors)")
    public void afterSetInterceptors(Map<String, InterceptorWrapper> interceptors) {

        try {
            CherriceAOMIInterceptor cherriceAOMIInterceptor = new CherriceAOMIInterceptor();
            interceptors.put("aomi-cherrice-interceptor",
                    new InterceptorWrapper(cherriceAOMIInterceptor, "public *(*)", null));
        } catch (Throwable e) {
            logger.error("add aomi cherrice interceptor error", e);
        }
    }

    /**
     * Throws NoAspectBoundException, carrying the recorded cause, when static initialization did
     * not create the instance.
     */
    public static CherriceContextAj aspectOf() {
        if (CherriceContextAj.perSingletonInstance == null) {
            throw new NoAspectBoundException("com.yy.aomi.sdk.cherrice.aj.CherriceContextAj", CherriceContextAj.initFailureCause);
        }
        return CherriceContextAj.perSingletonInstance;
    }

    public static boolean hasAspect() {
        return CherriceContextAj.perSingletonInstance != null;
    }

    private static void initPerSingleton() {
        perSingletonInstance = new CherriceContextAj();
    }

    private static Throwable initFailureCause;
    public static CherriceContextAj perSingletonInstance;
}
