/* Stand-in for the kd.bos platform (a host no registry serves): calls a service registered as cloudId.appId.ServiceName. */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    /** The product's registration, and the host stand-in's for the other apps' services. */
    private static final String[] REGISTRATIONS = {"kd-services.properties", "kd-host-services.properties"};
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static Properties registry;

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = getService(cloudId, appId, serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " in " + serviceName);
    }

    public static Object getService(String cloudId, String appId, String serviceName) {
        String key = cloudId + "." + appId + "." + serviceName;
        Object service = SERVICES.get(key);
        if (service == null) {
            String className = registry().getProperty(key);
            if (className == null) {
                throw new IllegalArgumentException("no service registered as " + key);
            }
            try {
                service = Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            SERVICES.put(key, service);
        }
        return service;
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                for (String name : REGISTRATIONS) {
                    Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            registry.load(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }
}
