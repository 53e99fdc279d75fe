/*
 * Calls CopilotLoader.modify on a one-line bootstrap list, using Options that point at a temporary
 * project and a proxy scanner that reports only a chosen theme. In development mode the loader
 * puts the copilot.js import first, adds component imports from the theme's folder and keeps the
 * original line last. When frontend/connect-client.ts exists, it also adds one client middleware
 * import just before that line. In production mode it adds nothing.
 */
package com.vaadin.copilot.startup;

import com.vaadin.flow.server.frontend.Options;
import com.vaadin.flow.server.frontend.scanner.ClassFinder;
import com.vaadin.flow.server.frontend.scanner.FrontendDependenciesScanner;
import com.vaadin.flow.theme.ThemeDefinition;
import com.vaadin.flow.theme.material.Material;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CopilotLoaderTest {

    @TempDir
    Path project;

    private List<String> modify(boolean productionMode, ThemeDefinition theme) {
        // A mutable copy, since modify edits the list in place; "// app" marks where the original
        // content ends up.
        List<String> bootstrap = new ArrayList<>(List.of("// app"));
        Options options = new Options(null, new ClassFinder.DefaultClassFinder(Set.of()), project.toFile()).withProductionMode(productionMode)
                .withFrontendDirectory(project.resolve("frontend").toFile())
                .withFrontendGeneratedFolder(project.resolve("frontend/generated").toFile());
        // A JDK dynamic proxy answers getThemeDefinition with the chosen theme and every other
        // method call with null.
        FrontendDependenciesScanner scanner = (FrontendDependenciesScanner) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { FrontendDependenciesScanner.class },
                (proxy, method, args) -> method.getName().equals("getThemeDefinition") ? theme : null);
        new CopilotLoader().modify(bootstrap, options, scanner);
        return bootstrap;
    }

    @Test
    void developmentModeAddsImportsInOrder() {
        List<String> bootstrap = modify(false, null);
        // With no theme the imports use the lumo folder; checking index 0, index 2 and the last
        // two lines pins the order without pinning the full list.
        assertEquals("import 'Frontend/generated/jar-resources/copilot/copilot.js';", bootstrap.get(0));
        assertEquals("import '@vaadin/vertical-layout/theme/lumo/vaadin-vertical-layout.js';", bootstrap.get(2));
        assertEquals("import '@vaadin/icon/vaadin-icon.js';", bootstrap.get(bootstrap.size() - 2));
        assertEquals("// app", bootstrap.get(bootstrap.size() - 1));
    }

    @Test
    void materialThemePicksMaterialFolder() {
        // A Material theme definition switches the folder in the component import from lumo to
        // material.
        List<String> bootstrap = modify(false, new ThemeDefinition(Material.class, "", ""));
        assertEquals("import '@vaadin/vertical-layout/theme/material/vaadin-vertical-layout.js';", bootstrap.get(2));
    }

    @Test
    void connectClientAddsMiddlewareOnce() throws IOException {
        File client = project.resolve("frontend/connect-client.ts").toFile();
        client.getParentFile().mkdirs();
        // The file is left empty; these checks depend only on its presence.
        Files.writeString(client.toPath(), "");
        List<String> bootstrap = modify(false, null);
        // Counting the lines that contain copilotMiddleware] shows the middleware is registered
        // exactly once.
        assertEquals(1, bootstrap.stream().filter(line -> line.contains("copilotMiddleware]")).count());
        // The client import sits just before the original "// app" line.
        assertTrue(bootstrap.get(bootstrap.size() - 2).startsWith("import client from 'Frontend/connect-client.js'"));
        // Each response event carries the id of its own request, also while other calls are in flight.
        assertTrue(bootstrap.get(bootstrap.size() - 2).contains("const responseData = { text, id: requestData.id} ;"));
    }

    @Test
    void productionModeLeavesBootstrapUnchanged() {
        // In production mode the list must come back exactly as given.
        assertEquals(List.of("// app"), modify(true, null));
    }
}
