/*
 * Prepends development-only TypeScript to the generated frontend bootstrap so that the copilot
 * script, a Vite after-update hook and themed component imports are loaded, and it leaves the list
 * untouched in production mode. modify first chooses a theme folder and stores it in a field that
 * themedImport reads, so the themed import strings depend on modify having set it earlier in the
 * same call. If a connect client file is found, a middleware patch is inserted at the front. The
 * fixed imports are then inserted at index 0, which places them ahead of that patch.
 */
package com.vaadin.copilot;

import com.vaadin.flow.server.frontend.Options;
import com.vaadin.flow.server.frontend.TypeScriptBootstrapModifier;
import com.vaadin.flow.server.frontend.scanner.FrontendDependenciesScanner;
import com.vaadin.flow.theme.ThemeDefinition;

import java.io.File;
import java.util.List;

public class CopilotLoader implements TypeScriptBootstrapModifier {

    /**
     * Theme subfolder, either "material" or "lumo"; null until modify runs and reassigned on every
     * call.
     */
    private String themeImportFolder;

    @Override
    public void modify(List<String> bootstrapTypeScript, Options options,
            FrontendDependenciesScanner frontendDependenciesScanner) {
        if (options.isProductionMode()) {
            return;
        }

        ThemeDefinition themeDefinition = frontendDependenciesScanner
                .getThemeDefinition();
        // Only an exact match on the Material package name selects "material"; a missing
        // definition, a missing theme or any other package falls back to "lumo".
        if (themeDefinition != null //
                && themeDefinition.getTheme() != null //
                && themeDefinition.getTheme().getPackageName()
                        .equals("com.vaadin.flow.theme.material")) {
            themeImportFolder = "material";
        } else {
            themeImportFolder = "lumo";
        }

        // Patch connect client
        final String connectClientPath = getConnectClientPath(options);
        // Without either connect client file no middleware is added. The middleware numbers each
        // call so that the 'endpoint-request' and 'endpoint-response' events can be paired by id.
        // It reads a clone of the response so the original body can still be consumed by the
        // caller.
        if (connectClientPath != null) {
            // @formatter:off
            String connectClientPatch = """
                    import client from '%s';
                    let generatedId = 0;
                    const copilotMiddleware: any = async function(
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
                    """.formatted(connectClientPath);
            // @formatter:on
            bootstrapTypeScript.addAll(0, List.of(connectClientPatch));
        }

        // Inserted at index 0 after the patch, so these lines come first in the bootstrap.
        bootstrapTypeScript.addAll(0, List.of("""
                import 'Frontend/generated/jar-resources/copilot/copilot.js';""", """
                // @ts-ignore
                if (import.meta.hot) {
                  // @ts-ignore
                  import.meta.hot.on('vite:afterUpdate', () => {
                    const eventbus = (window as any).Vaadin.copilot.eventbus;
                    if (eventbus) {
                      eventbus.emit('vite-after-update',{});
                    }
                  });
                }
                """, //
                themedImport("vertical-layout"), //
                themedImport("context-menu"), //
                themedImport("text-field"), //
                themedImport("text-area"), //
                themedImport("menu-bar"), //
                themedImport("grid"), //
                themedImport("grid", "vaadin-grid-tree-column.js"), //
                themedImport("details"), //
                themedImport("select"), //
                themedImport("overlay"), //
                themedImport("list-box"), //
                themedImport("item"), //
                themedImport("dialog"), //
                """
                import '@vaadin/icons/vaadin-iconset.js';""", //
                """
                import '@vaadin/icon/vaadin-icon.js';"""));
    }

    /**
     * A hand-written connect-client.ts in the frontend directory takes precedence over the
     * generated default. Either way the returned specifier points to the .js module, and null
     * means neither file exists.
     */
    private static String getConnectClientPath(Options options) {
        File customConnectClient = new File(options.getFrontendDirectory(),
                "connect-client.ts");
        File defaultConnectClient = new File(
                options.getFrontendGeneratedFolder(),
                "connect-client.default.ts");
        String connectClientPath = null;

        if (customConnectClient.exists()) {
            connectClientPath = "Frontend/connect-client.js";
        } else if (defaultConnectClient.exists()) {
            connectClientPath = "Frontend/generated/connect-client.default.js";
        }
        return connectClientPath;
    }

    private String themedImport(String component) {
        // For example, "grid" becomes filename "vaadin-grid.js".
        return themedImport(component, "vaadin-" + component + ".js");
    }

    private String themedImport(String component, String filename) {
        // With themeImportFolder "lumo", themedImport("grid", "vaadin-grid-tree-column.js") yields
        // import '@vaadin/grid/theme/lumo/vaadin-grid-tree-column.js';.
        return """
                import '@vaadin/{component}/theme/{theme}/{filename}';"""
                .replace("{component}", component)
                .replace("{theme}", themeImportFolder).replace("{filename}",
                        filename);
    }
}
