/*
 * Extends the generated TypeScript bootstrap in development mode only. It first picks a theme
 * folder from the scanned theme definition. When a connect client file exists, it prepends an
 * endpoint-monitoring middleware, and when react-router-dom is installed it appends a reference to
 * Outlet. Finally it prepends the copilot script, a Vite hot-update hook and the themed component
 * imports. Each insert at index 0 goes in front of earlier ones, so the copilot imports end up
 * before the middleware block.
 */
package com.vaadin.copilot.startup;

import com.vaadin.flow.server.frontend.Options;
import com.vaadin.flow.server.frontend.TypeScriptBootstrapModifier;
import com.vaadin.flow.server.frontend.scanner.FrontendDependenciesScanner;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class CopilotLoader implements TypeScriptBootstrapModifier {
    /**
     * Assigned on every modify call before any themed import is built; themedImport reads it, so
     * calling themedImport first would insert a null folder.
     */
    private String themeImportFolder;

    @Override
    public void modify(List<String> bootstrapTypeScript, Options options,
            FrontendDependenciesScanner frontendDependenciesScanner) {
        // Production bootstraps are left unchanged.
        if (options.isProductionMode()) {
            return;
        }

        var themeDefinition = frontendDependenciesScanner.getThemeDefinition();
        // Only the material theme's package selects the material folder. A missing definition, a
        // missing theme or any other theme falls back to lumo.
        if (themeDefinition != null && themeDefinition.getTheme() != null
                && themeDefinition.getTheme().getPackageName().equals("com.vaadin.flow.theme.material")) {
            themeImportFolder = "material";
        } else {
            themeImportFolder = "lumo";
        }

        String connectClientPath = getConnectClientPath(options);
        if (connectClientPath != null) {
            // The middleware numbers each endpoint call and emits the request on the copilot event
            // bus. It then awaits the response and emits the text of a cloned copy under the same
            // id, so the original body stays unread for the caller.
            var middleware = """
                async function(
                  context: any,
                  next: any
                ) {
                    generatedId++;
                    const requestData = { endpoint: context.endpoint, method: context.method, params: context.params, id: generatedId };
                    (window as any).Vaadin.copilot.eventbus.emit('endpoint-request', requestData);

                    const response: Response = await next(context);
                    const text = await response.clone().text();
                    const responseData = { text, id: requestData.id} ;
                    (window as any).Vaadin.copilot.eventbus.emit('endpoint-response', responseData);

                    return response;
                };

                client.middlewares = [...client.middlewares, copilotMiddleware];
                """;

            // The first placeholder is the client import path; the second is the middleware text,
            // which also holds the line registering it on the client.
            String template = "import client from '%s';\nlet generatedId = 0;\nconst copilotMiddleware: any = %s";
            // Inserted as one string; the later insert at index 0 pushes it below the copilot
            // imports.
            bootstrapTypeScript.addAll(0, List.of(template.formatted(connectClientPath, middleware)));
        }

        if (hasNpmModule(options, "react-router-dom")) {
            // Each ??= creates an object only if it is missing, so existing Vaadin or copilot
            // state is kept.
            bootstrapTypeScript.add("""
                    import { Outlet } from 'react-router-dom';
                    (window as any).Vaadin ??= {};
                    (window as any).Vaadin.copilot ??= {};
                    (window as any).Vaadin.copilot._ref ??= {};
                    (window as any).Vaadin.copilot._ref.Outlet = Outlet;
                    """);
        }

        bootstrapTypeScript.addAll(0, List.of(//
                "import 'Frontend/generated/jar-resources/copilot/copilot.js';", //
                "// @ts-ignore\n" +
                        "if (import.meta.hot) {\n" +
                        "  // @ts-ignore\n" +
                        "  import.meta.hot.on('vite:afterUpdate', () => {\n" +
                        "    const eventbus = (window as any).Vaadin.copilot.eventbus;\n" +
                        "    if (eventbus) {\n" +
                        "      eventbus.emit('vite-after-update',{});\n" +
                        "    }\n" +
                        "  });\n" +
                        "}\n", //

                // Import theme component imports
                themedImport("vertical-layout"), //
                themedImport("horizontal-layout"), //
                themedImport("context-menu"), //
                themedImport("checkbox"), //
                themedImport("text-field"), //
                themedImport("text-area"), //
                themedImport("menu-bar"), //
                themedImport("grid"), //
                themedImport("grid", "vaadin-grid-tree-column.js"), //
                themedImport("details"), //
                themedImport("select"), //
                themedImport("overlay"), //
                themedImport("list-box"), //
                themedImport("combo-box"), //
                themedImport("item"), //
                themedImport("dialog"), //
                themedImport("multi-select-combo-box"), //

                // These don't have themes
                "import '@vaadin/icons/vaadin-iconset.js';", //
                "import '@vaadin/icon/vaadin-icon.js';" //

        ));

    }

    private boolean hasNpmModule(Options options, String... moduleName) {
        // The varargs become path segments; for example, "@vaadin" and "grid" resolve to
        // node_modules/@vaadin/grid under the npm folder.
        Path modulePath = options.getNpmFolder().toPath().resolve(Path.of("node_modules", moduleName));
        return modulePath.toFile().exists();
    }

    private static String getConnectClientPath(Options options) {
        // Check if project has a custom connect-client.ts file in frontend/
        File customConnectClient = new File(options.getFrontendDirectory(), "connect-client.ts");

        // Check if flow-fusion default connect-client exists
        File defaultConnectClient = new File(options.getFrontendGeneratedFolder(), "connect-client.default.ts");

        String connectClientPath = null;
        // A custom connect-client.ts takes precedence over the generated default. If neither
        // exists, null is returned and no middleware is added.
        if (customConnectClient.exists()) {
            connectClientPath = "Frontend/connect-client.js";
        } else if (defaultConnectClient.exists()) {
            connectClientPath = "Frontend/generated/connect-client.default.js";
        }
        return connectClientPath;
    }

    private String themedImport(String component) {
        // For example, "text-field" yields the file name vaadin-text-field.js.
        return themedImport(component, "vaadin-" + component + ".js");
    }

    private String themedImport(String component, String filename) {
        return "import '@vaadin/{component}/theme/{theme}/{filename}';"
                .replace("{component}", component)
                .replace("{theme}", themeImportFolder)
                .replace("{filename}", filename);
    }
}
