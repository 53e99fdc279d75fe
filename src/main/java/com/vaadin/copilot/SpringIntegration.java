package com.vaadin.copilot;

import com.vaadin.flow.server.VaadinServletContext;
import com.vaadin.flow.server.auth.NavigationAccessControl;

import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The Spring side of {@link SpringBridge}: reads the running application's Spring web application
 * context. Only loaded, reflectively, when Spring is on the classpath.
 */
public class SpringIntegration {

    private SpringIntegration() {
    }

    /**
     * The value of a property in the application's environment.
     *
     * @return the value, or null if the property is not set or the application does not run Spring
     */
    public static String getPropertyValue(VaadinServletContext context, String property) {
        WebApplicationContext applicationContext = getWebApplicationContext(context);
        return applicationContext == null ? null : applicationContext.getEnvironment().getProperty(property);
    }

    /**
     * The class annotated with {@code @SpringBootApplication} in the running application.
     *
     * @throws IllegalStateException
     *             if the application does not run Spring or has no such class
     */
    public static Class<?> getApplicationClass(VaadinServletContext context) {
        Map<String, Object> beans = WebApplicationContextUtils.getRequiredWebApplicationContext(context.getContext())
                .getBeansWithAnnotation(SpringBootApplication.class);
        // The bean of a configuration class is a subclass made by Spring: take the user's class
        return beans.values().stream().findFirst().map(ClassUtils::getUserClass).orElseThrow(
                () -> new IllegalStateException("No class annotated with @SpringBootApplication found"));
    }

    /**
     * Tells whether the application checks access to its views, as it does when it has an enabled
     * navigation access control bean; false if the application does not run Spring.
     */
    public static boolean isViewSecurityEnabled(VaadinServletContext context) {
        WebApplicationContext applicationContext = getWebApplicationContext(context);
        NavigationAccessControl accessControl = applicationContext == null ? null
                : applicationContext.getBeanProvider(NavigationAccessControl.class).getIfAvailable();
        return accessControl != null && accessControl.isEnabled();
    }

    /**
     * The application's root web application context; null when the classes are there but the
     * application was not started with Spring.
     */
    private static WebApplicationContext getWebApplicationContext(VaadinServletContext context) {
        return WebApplicationContextUtils.getWebApplicationContext(context.getContext());
    }
}
