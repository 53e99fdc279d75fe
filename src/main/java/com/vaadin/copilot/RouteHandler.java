/*
 * Answers two dev-tools commands. "get-routes" reads the route registry inside a session access
 * task and replies with each route's path, target class and source file; when Spring view security
 * is on, it also adds the access rule taken from the target's annotations. "add-route" strips the
 * requested path, builds an access requirement from the message and asks RouteCreator to generate
 * a Hilla or Flow view. Each handled command replies with the request's reqId, either as a normal
 * response or as an error response through ErrorHandler. handleMessage returns false for any other
 * command.
 */
package com.vaadin.copilot;

import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.routes.AccessRequirement;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.internal.JsonUtils;
import com.vaadin.flow.router.RouteData;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletContext;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;
import elemental.json.JsonValue;

import jakarta.annotation.security.DenyAll;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles route related communication.
 */
public class RouteHandler implements CopilotCommand {

    /**
     * Gives the source file of a navigation target class, whose absolute path is reported as each
     * route's "filename".
     */
    private final ProjectManager projectManager;
    /**
     * Used only for the Spring lookups: whether view security is on, and the URL prefix.
     */
    private final VaadinServletContext context;

    public RouteHandler(ProjectManager projectManager,
            VaadinServletContext context) {
        this.projectManager = projectManager;
        this.context = context;
    }

    @Override
    public boolean handleMessage(String command, JsonObject data,
            DevToolsInterface devToolsInterface) {
        // securityEnabled and urlPrefix are computed on the calling thread before the session
        // task, so the lambda only reads the captured flag.
        if (command.equals("get-routes")) {
            JsonObject returnData = Json.createObject();
            returnData.put("reqId", data.getString("reqId"));

            boolean securityEnabled = isViewSecurityEnabled();
            returnData.put("securityEnabled", securityEnabled);
            returnData.put("urlPrefix", SpringBridge.isSpringAvailable() ? SpringBridge.getUrlPrefix(context) : "");

            // The registry is read inside VaadinSession.access, which runs the task with the
            // session locked. returnData is filled there, and the "server-routes" reply is sent
            // only after future.get() has returned.
            var future = VaadinSession.getCurrent().access(() -> {
                var routeRegistry = VaadinService.getCurrent().getRouter()
                        .getRegistry();
                JsonArray serverRoutes = routeRegistry.getRegisteredRoutes()
                        .stream().map(routeData -> {
                            JsonObject route = Json.createObject();

                            Class<? extends Component> target = routeData
                                    .getNavigationTarget();

                            // Example: template "about" becomes "/about", and the root template ""
                            // becomes "/".
                            route.put("path",
                                    addInitialSlash(routeData.getTemplate()));
                            route.put("navigationTarget", target.getName());

                            if (securityEnabled) {
                                try {
                                    AccessRequirement req = getAccessRequirement(
                                            target);

                                    route.put("accessRequirement",
                                            JsonUtils.beanToJson(req));
                                } catch (Exception e) {
                                    getLogger().error(
                                            "Unable to determine access requirement",
                                            e);
                                }
                            }
                            route.put("filename",
                                    projectManager.getFileForClass(
                                            routeData.getNavigationTarget())
                                            .getAbsolutePath());
                            return route;
                        }).collect(JsonUtils.asArray());

                returnData.put("routes", serverRoutes);
            });
            try {
                future.get();
                devToolsInterface.send("server-routes", returnData);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                ErrorHandler.sendErrorResponse(devToolsInterface, command,
                        returnData, "Error fetching routes", e);
            }
            return true;
        }

        if (command.equals("add-route")) {
            JsonObject returnData = Json.createObject();
            returnData.put("reqId", data.getString("reqId"));

            var route = data.getString("route");
            // Only one leading slash is removed, for example "/admin/users" becomes "admin/users".
            if (route.startsWith("/")) {
                // Remove leading / from path
                route = route.substring(1);
            }

            var framework = data.getString("framework");

            // valueOf needs the exact enum constant name, and this call runs outside the try, so
            // an unknown name throws IllegalArgumentException out of handleMessage rather than
            // producing an error response.
            var accessControl = AccessRequirement.Type
                    .valueOf(data.getString("accesscontrol"));

            AccessRequirement accessRequirement;
            // Only ROLES_ALLOWED reads the "roles" array; the other types ignore any roles sent.
            if (accessControl == AccessRequirement.Type.ROLES_ALLOWED) {
                accessRequirement = new AccessRequirement(accessControl,
                        JsonUtils.stream(data.getArray("roles"))
                                .map(JsonValue::asString)
                                .toArray(String[]::new));
            } else {
                accessRequirement = new AccessRequirement(accessControl);
            }

            try {
                VaadinSession session = VaadinSession.getCurrent();
                RouteCreator routeCreator = new RouteCreator(session);
                String title = RouteCreator.getFlowViewName(route);
                if ("hilla".equals(framework)) {
                    // An empty route, or one ending in "/", maps to an "@index" file in that
                    // folder: "" gives "@index", "admin/" gives "admin/@index", and "admin" stays
                    // "admin". The result is joined to the relative views package with "/".
                    String viewFile = route.isEmpty() || route.endsWith("/") ? route + "@index" : route;
                    routeCreator.createHillaView(title, route, RouteCreator.getNewFilePath(framework,
                            RouteCreator.getNewClassPackageNameRelative(framework, session) + "/" + viewFile),
                            accessRequirement, null, null, false);
                } else if ("flow".equals(framework)) {
                    // The Flow file path uses the dotted package plus the title. With an empty
                    // package the title alone is used, so no leading dot appears.
                    String viewsPackage = RouteCreator.getNewClassPackageNameRelative(framework, session);
                    routeCreator.createFlowView(title, route, RouteCreator.getNewFilePath(framework,
                            (viewsPackage.isEmpty() ? "" : viewsPackage + ".") + title), accessRequirement, null,
                            null, null, false);
                } else {
                    // Thrown inside the try, so an unknown framework becomes an "Error adding
                    // route" error response.
                    throw new IllegalArgumentException(
                            "Unknown framework: " + framework);
                }
                // On success the reply is named after the command plus "-response", for example
                // "add-route-response", and carries only the reqId.
                devToolsInterface.send(command + "-response", returnData);
            } catch (Exception e) {
                ErrorHandler.sendErrorResponse(devToolsInterface, command,
                        returnData, "Error adding route", e);
            }

            return true;
        }
        return false;
    }

    /**
     * The routes registered in the application of a session, read with the session locked.
     */
    static List<RouteData> getServerRoutes(VaadinSession session) {
        // The lock is taken before reading and released in finally, so it is released even if
        // reading the registry throws.
        session.lock();
        try {
            return session.getService().getRouter().getRegistry().getRegisteredRoutes();
        } finally {
            session.unlock();
        }
    }

    /**
     * Spring availability is checked first, so the reflective SpringIntegration call is made only
     * when the Spring web classes are present.
     */
    private boolean isViewSecurityEnabled() {
        return SpringBridge.isSpringAvailable()
                && SpringBridge.isViewSecurityEnabled(context);
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(RouteHandler.class);
    }

    private String addInitialSlash(String template) {
        if (!template.startsWith("/")) {
            return "/" + template;
        } else {
            return template;
        }
    }

    /**
     * Annotations are checked in a fixed order: DenyAll, AnonymousAllowed, RolesAllowed,
     * PermitAll, and the first one present wins. For example, a class with both
     * RolesAllowed("admin") and PermitAll yields ROLES_ALLOWED with ["admin"].
     */
    private AccessRequirement getAccessRequirement(
            Class<?> annotatedClassOrMethod) {
        // DenyAll is the default when no access annotation is present
        if (annotatedClassOrMethod.isAnnotationPresent(DenyAll.class)) {
            return new AccessRequirement(AccessRequirement.Type.DENY_ALL);
        }

        if (annotatedClassOrMethod.isAnnotationPresent(AnonymousAllowed.class)) {
            return new AccessRequirement(
                    AccessRequirement.Type.ANONYMOUS_ALLOWED);
        }

        RolesAllowed rolesAllowed = annotatedClassOrMethod
                .getAnnotation(RolesAllowed.class);
        if (rolesAllowed != null) {
            return new AccessRequirement(AccessRequirement.Type.ROLES_ALLOWED,
                    rolesAllowed.value());
        }

        if (annotatedClassOrMethod.isAnnotationPresent(PermitAll.class)) {
            return new AccessRequirement(AccessRequirement.Type.PERMIT_ALL);
        }

        return new AccessRequirement(AccessRequirement.Type.DENY_ALL);
    }

}
