/*
 * Reaches Spring-only features through reflection. isSpringAvailable probes for a Spring web
 * class, and the other public methods pass their arguments to same-named static methods of
 * SpringIntegration, which is loaded by name at call time. RouteHandler checks isSpringAvailable
 * before using the other methods. getUrlPrefix trims the vaadin.url-mapping property into a path
 * prefix.
 */
package com.vaadin.copilot;

import com.vaadin.flow.server.VaadinServletContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A bridge to the Spring integration, which is looked up reflectively so that
 * it is only loaded when Spring is available.
 */
public class SpringBridge {

    public static boolean isSpringAvailable() {
        try {
            Class.forName(
                    "org.springframework.web.context.WebApplicationContext");
            return true;
        } catch (final Throwable t) {
            return false;
        }

    }

    public static String getPropertyValue(VaadinServletContext context,
            String property) {
        return (String) call("getPropertyValue", context, property);
    }

    private static Object call(String methodName, Object... parameters) {
        try {
            // Methods are matched by name and argument count only, not by parameter types. A null
            // parameters array accepts any count.
            Method method = Arrays.stream(getIntegration().getMethods())
                    .filter(m -> {
                        if (!m.getName().equals(methodName)) {
                            return false;
                        }
                        if (parameters != null
                                && parameters.length != m.getParameterCount()) {
                            return false;
                        }
                        return true;
                    }).findFirst().orElseThrow(NoSuchMethodException::new);
            // The null receiver means the target must be static. Checked reflection failures are
            // rethrown as an unchecked RuntimeException.
            return method.invoke(null, parameters);
        } catch (NoSuchMethodException | ClassNotFoundException
                | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }

    }

    private static Class<?> getIntegration() throws ClassNotFoundException {
        // Class that is only available when Spring is available
        return Class.forName("com.vaadin.copilot.SpringIntegration");
    }

    public static Class<?> getApplicationClass(
            VaadinServletContext context) {
        return (Class<?>) call("getApplicationClass", context);
    }

    public static boolean isViewSecurityEnabled(
            VaadinServletContext context) {
        // Any result other than the Boolean.TRUE instance, null included, gives false.
        return call("isViewSecurityEnabled", context) == Boolean.TRUE;

    }

    public static String getUrlPrefix(VaadinServletContext context) {
        var value = SpringBridge.getPropertyValue(context,
                "vaadin.url-mapping");

        // An unset property gives an empty prefix.
        if (value == null) {
            return "";
        }

        if (value.endsWith("/*")) {
            value = value.substring(0, value.length() - 2);
        }
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }

        return value;
    }

}
