package com.vaadin.copilot;

import com.vaadin.copilot.routes.AccessRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * Makes the source of a new view, a Flow view class or a Hilla view file, from the request. The
 * plain views are made here; no named template is available locally.
 */
public class NewRouteTemplateHandler {

    /**
     * What a new Flow view is made from.
     *
     * @param viewsPackage
     *            the package of the view class, empty for the default package
     * @param route
     *            the route, without a leading slash
     * @param title
     *            the page title
     * @param className
     *            the simple name of the view class
     * @param accessRequirement
     *            the access annotation to add, or null for none
     * @param layoutClass
     *            the layout of the route, or null for none
     * @param templateFileName
     *            a named template, or null for the plain view
     * @param templateData
     *            data for the named template
     * @param addToMenu
     *            whether the view is added to the menu
     */
    public record FlowTemplateRequest(String viewsPackage, String route, String title, String className,
            AccessRequirement accessRequirement, Class<?> layoutClass, String templateFileName, String templateData,
            Boolean addToMenu) {
    }

    /**
     * What a new Hilla view is made from.
     *
     * @param viewName
     *            the file name of the view without extension, empty for an index view
     * @param title
     *            the view title
     * @param accessRequirement
     *            the access to configure, or null for none
     * @param templateFileName
     *            a named template, or null for the plain view
     * @param templateData
     *            data for the named template
     * @param addToMenu
     *            whether the view is added to the menu
     */
    public record HillaTemplateRequest(String viewName, String title, AccessRequirement accessRequirement,
            String templateFileName, String templateData, boolean addToMenu) {
    }

    /**
     * Makes the Java source of a Flow view.
     *
     * @return the source; failed with an {@link IOException} for a named template
     */
    public Future<String> getFlowTemplate(FlowTemplateRequest request) {
        if (request.templateFileName() != null) {
            return unknownTemplate(request.templateFileName());
        }
        List<String> imports = new ArrayList<>(List.of("com.vaadin.flow.component.html.H2",
                "com.vaadin.flow.component.orderedlayout.VerticalLayout", "com.vaadin.flow.router.PageTitle",
                "com.vaadin.flow.router.Route"));
        StringBuilder annotations = new StringBuilder();
        annotations.append("@PageTitle(").append(javaString(request.title())).append(")\n");
        annotations.append("@Route(");
        if (request.layoutClass() != null) {
            imports.add(request.layoutClass().getName());
            annotations.append("value = ").append(javaString(request.route())).append(", layout = ")
                    .append(request.layoutClass().getSimpleName()).append(".class");
        } else {
            annotations.append(javaString(request.route()));
        }
        annotations.append(")\n");
        if (Boolean.TRUE.equals(request.addToMenu())) {
            imports.add("com.vaadin.flow.router.Menu");
            annotations.append("@Menu(title = ").append(javaString(request.title())).append(")\n");
        }
        AccessRequirement access = request.accessRequirement();
        if (access != null) {
            switch (access.getType()) {
            case DENY_ALL -> imports.add("jakarta.annotation.security.DenyAll");
            case ANONYMOUS_ALLOWED -> imports.add("com.vaadin.flow.server.auth.AnonymousAllowed");
            case ROLES_ALLOWED -> imports.add("jakarta.annotation.security.RolesAllowed");
            case PERMIT_ALL -> imports.add("jakarta.annotation.security.PermitAll");
            }
            String annotation = imports.get(imports.size() - 1);
            annotations.append('@').append(Util.getSimpleName(annotation));
            if (access.getType() == AccessRequirement.Type.ROLES_ALLOWED) {
                annotations.append("({").append(roles(access)).append("})");
            }
            annotations.append('\n');
        }

        StringBuilder source = new StringBuilder();
        if (!request.viewsPackage().isEmpty()) {
            source.append("package ").append(request.viewsPackage()).append(";\n\n");
        }
        imports.stream().sorted().forEach(imp -> source.append("import ").append(imp).append(";\n"));
        source.append('\n').append(annotations);
        source.append("public class ").append(request.className()).append(" extends VerticalLayout {\n\n");
        source.append("    public ").append(request.className()).append("() {\n");
        source.append("        add(new H2(").append(javaString(request.title())).append("));\n");
        source.append("    }\n}\n");
        return CompletableFuture.completedFuture(source.toString());
    }

    /**
     * Makes the TypeScript source of a Hilla view, with its view configuration.
     *
     * @return the source; failed with an {@link IOException} for a named template
     */
    public Future<String> getHillaTemplate(HillaTemplateRequest request) {
        if (request.templateFileName() != null) {
            return unknownTemplate(request.templateFileName());
        }
        StringBuilder config = new StringBuilder();
        config.append("  title: ").append(javaString(request.title())).append(",\n");
        if (request.addToMenu()) {
            config.append("  menu: { title: ").append(javaString(request.title())).append(" },\n");
        }
        AccessRequirement access = request.accessRequirement();
        if (access != null && access.getType() != AccessRequirement.Type.ANONYMOUS_ALLOWED) {
            config.append("  loginRequired: true,\n");
            if (access.getType() == AccessRequirement.Type.ROLES_ALLOWED) {
                config.append("  rolesAllowed: [").append(roles(access)).append("],\n");
            } else if (access.getType() == AccessRequirement.Type.DENY_ALL) {
                // No role is allowed
                config.append("  rolesAllowed: [],\n");
            }
        }
        String functionName = RouteCreator.getFlowViewName(request.viewName()) + "View";
        String source = "import { ViewConfig } from '@vaadin/hilla-file-router/types.js';\n\n"
                + "export const config: ViewConfig = {\n" + config + "};\n\n"
                + "export default function " + functionName + "() {\n"
                + "  return (\n"
                + "    <div>\n"
                + "      <h2>{" + javaString(request.title()) + "}</h2>\n"
                + "    </div>\n"
                + "  );\n"
                + "}\n";
        return CompletableFuture.completedFuture(source);
    }

    private static Future<String> unknownTemplate(String templateFileName) {
        return CompletableFuture.failedFuture(new IOException("No template " + templateFileName + " is available"));
    }

    /**
     * The roles of an access requirement as a comma separated list of string literals.
     */
    private static String roles(AccessRequirement access) {
        return Arrays.stream(access.getRoles()).map(NewRouteTemplateHandler::javaString)
                .collect(Collectors.joining(", "));
    }

    /**
     * A double quoted string literal, valid in Java and TypeScript.
     */
    private static String javaString(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
