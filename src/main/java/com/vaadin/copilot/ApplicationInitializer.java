/*
 * Handles two copilot client commands that set up a freshly generated Spring Boot project. For
 * "init-app" it checks that Spring is available and finds the application class. If that class has
 * no @Theme, it adds @Theme("my-theme") and AppShellConfigurator to the class and creates a theme
 * stylesheet. It then generates one home view, either a Flow Java class or a Hilla TSX file,
 * writes every collected file through the ProjectManager and opens the view in the IDE. For
 * "init-app-add-devtools" it adds a Spring Boot devtools dependency next to the Vaadin starter in
 * whichever build file is found first: Maven, then Groovy Gradle, then Kotlin Gradle.
 */
package com.vaadin.copilot;

import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.ide.IdeUtils;
import com.vaadin.copilot.javarewriter.JavaModifier;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.server.VaadinServletContext;
import com.vaadin.flow.theme.Theme;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationInitializer implements CopilotCommand {

    public static final String SUCCESS_KEY = "success";
    public static final String REASON_KEY = "reason";
    public static final String INIT_APP_RESULT = "copilot-init-app-result";
    public static final String INIT_APP_ADD_DEVTOOLS_RESULT = "copilot-init-app-add-devtools-result";
    public static final String REFRESH_KEY = "refresh";
    /**
     * Gradle uses the full "group:artifact" coordinate. The Maven path searches only for the part
     * after the colon, because a pom declares groupId and artifactId in separate elements.
     */
    private static final String GRADLE_VAADIN_STARTER_DEP = "com.vaadin:vaadin-spring-boot-starter";

    private final ProjectManager projectManager;
    private final VaadinServletContext context;

    public ApplicationInitializer(
        ProjectManager projectManager,
        VaadinServletContext context
    ) {
        this.projectManager = projectManager;
        this.context = context;
    }

    @Override
    public boolean handleMessage(
        String command,
        JsonObject data,
        DevToolsInterface devToolsInterface
    ) {
        // Both known commands return true even when an IOException escapes; the failure is
        // logged and answered as a failed result for the request id.
        if (command.equals("init-app")) {
            // The framework string is read before the try block. Only an IOException from initApp
            // is turned into a failed INIT_APP_RESULT here.
            String framework = data.getString("framework");
            try {
                initApp(
                    framework,
                    devToolsInterface,
                    data.getString(KEY_REQ_ID)
                );
            } catch (IOException e) {
                getLogger().error("Unable to initialize project", e);
                JsonObject responseData = Json.createObject();
                responseData.put("reqId", data.getString(KEY_REQ_ID));
                responseData.put(SUCCESS_KEY, false);
                responseData.put(REASON_KEY, "Unable to initialize project");
                devToolsInterface.send(INIT_APP_RESULT, responseData);
            }
            return true;
        } else if (command.equals("init-app-add-devtools")) {
            try {
                addSpringDevTools(devToolsInterface, data.getString(KEY_REQ_ID));
            } catch (IOException e) {
                getLogger().error("Unable to add Spring Dev Tools", e);
                JsonObject responseData = Json.createObject();
                responseData.put("reqId", data.getString(KEY_REQ_ID));
                // Unlike the init-app failure, this response carries an error, an exception
                // message and a stack trace through ErrorHandler, not success/reason keys.
                ErrorHandler.setError(responseData, "Unable to add Spring Dev Tools", e);
                devToolsInterface.send(INIT_APP_ADD_DEVTOOLS_RESULT, responseData);
            }
            return true;
        } else {
            return false;
        }
    }

    private void addSpringDevTools(
        DevToolsInterface devToolsInterface,
        String reqId
    )
        throws IOException {
        // The same response object is sent on success and on the missing-build-file path. On
        // success it holds only the request id, and the client reads a missing error key as
        // success.
        JsonObject responseData = Json.createObject();
        responseData.put("reqId", reqId);
        var pomXml = new File(projectManager.getProjectRoot(), "pom.xml");
        var buildGradle = new File(
            projectManager.getProjectRoot(),
            "build.gradle"
        );

        var buildGradleKts = new File(
            projectManager.getProjectRoot(),
            "build.gradle.kts"
        );

        // Only the first existing build file is edited. A project that has both pom.xml and
        // build.gradle gets the dependency only in pom.xml.
        if (pomXml.exists()) {
            String updated = addSpringDevToolsMaven(
                projectManager.readFile(pomXml)
            );
            projectManager.writeFile(pomXml, "Add Spring Dev Tools", updated);
        } else if (buildGradle.exists()) {
            String updated = addSpringDevToolsGradle(
                projectManager.readFile(buildGradle)
            );
            projectManager.writeFile(
                buildGradle,
                "Add Spring Dev Tools",
                updated
            );
        } else if (buildGradleKts.exists()) {
            String updated = addSpringDevToolsGradle(
                projectManager.readFile(buildGradleKts)
            );
            projectManager.writeFile(
                buildGradleKts,
                "Add Spring Dev Tools",
                updated
            );
        } else {
            // The error lists every file name that was tried, for example "No build file (pom.xml
            // / build.gradle / build.gradle.kts) found in /path/to/project".
            String buildFiles = String.join(
                " / ",
                pomXml.getName(),
                buildGradle.getName(),
                buildGradleKts.getName()
            );
            ErrorHandler.setError(
                responseData,
                "No build file ("
                    + buildFiles
                    + ") found in " + projectManager.getProjectRoot().getAbsolutePath(
                    )
            );
            devToolsInterface.send(INIT_APP_ADD_DEVTOOLS_RESULT, responseData);
            return;
        }

        devToolsInterface.send(INIT_APP_ADD_DEVTOOLS_RESULT, responseData);
    }

    /**
     * Inserts a devtools dependency element right after the closing tag of the first dependency
     * that mentions "vaadin-spring-boot-starter", and returns the new pom text. The input string
     * is not modified.
     */
    static String addSpringDevToolsMaven(String pomContent) {
        int dependencyInProject = pomContent.indexOf(
            GRADLE_VAADIN_STARTER_DEP.substring(
                GRADLE_VAADIN_STARTER_DEP.indexOf(":") + 1
            )
        );

        // The search starts at the artifact match, so it finds the </dependency> that closes the
        // starter's own dependency element.
        int endDependencyTag = pomContent.indexOf(
            "</dependency>",
            dependencyInProject
        );

        // The indent is the number of characters between the preceding newline and the closing
        // tag. For a line "        </dependency>", the newline sits 9 characters before the tag,
        // so indent = 9 - 1 = 8.
        int indent = endDependencyTag
            - pomContent.lastIndexOf("\n", endDependencyTag) - 1;
        int endOfDependency = endDependencyTag + "</dependency>".length();

        String newDependency = """
            <dependency>
                <groupId>org.springframework.boot</groupId>
                <artifactId>spring-boot-devtools</artifactId>
                <optional>true</optional>
            </dependency>
            """;
        // The pattern matches the string start and every newline, including the text block's
        // trailing one, and replaces each with a newline plus the indent. With indent 8, the block
        // starts on a new line, each of its lines is shifted by 8 spaces, and it ends with a
        // newline and 8 spaces before the original text that followed </dependency>.
        newDependency = newDependency.replaceAll("(^|\n)", "\n" + " ".repeat(indent));

        return pomContent.substring(0, endOfDependency) + newDependency + pomContent.substring(
            endOfDependency
        );
    }

    /**
     * Duplicates the whole line that declares the Vaadin starter, rewrites the copy into a
     * devtools line, and inserts it right below the original. This works for Groovy and Kotlin
     * syntax alike because only substrings are replaced.
     */
    static String addSpringDevToolsGradle(String buildGradleContent) {
        int dependencyInProject = buildGradleContent.indexOf(
            GRADLE_VAADIN_STARTER_DEP
        );

        // Unlike the Maven variant, a missing starter is reported with an IllegalArgumentException
        // instead of an insertion at some other position.
        if (dependencyInProject == -1) {
            throw new IllegalArgumentException(
                "No Vaadin Spring Boot Starter dependency found"
            );
        }

        // lastIndexOf returns the newline before the match, or -1 on the first line, so adding 1
        // gives the row start in both cases.
        int dependencyRowStart = buildGradleContent.lastIndexOf(
            "\n",
            dependencyInProject
        ) + 1;

        int dependencyRowEnd = buildGradleContent.indexOf(
            "\n",
            dependencyInProject
        ) + 1;

        String newDependency = buildGradleContent.substring(
            dependencyRowStart,
            dependencyRowEnd
        );
        // Example: "    implementation 'com.vaadin:vaadin-spring-boot-starter'\n" becomes "
        // developmentOnly 'org.springframework.boot:spring-boot-devtools'\n", which keeps the
        // original indentation and quoting.
        newDependency = newDependency.replace("implementation", "developmentOnly");
        newDependency = newDependency.replace(
            GRADLE_VAADIN_STARTER_DEP,
            "org.springframework.boot:spring-boot-devtools"
        );

        return buildGradleContent.substring(0, dependencyRowEnd)
            + newDependency + buildGradleContent.substring(dependencyRowEnd);
    }

    private void initApp(
        String framework,
        DevToolsInterface devToolsInterface,
        String reqId
    )
        throws IOException {
        JsonObject responseData = Json.createObject();
        responseData.put("reqId", reqId);
        // This check runs before any file is touched, so a non-Spring project gets a failure
        // response and no changes.
        if (!SpringBridge.isSpringAvailable()) {
            responseData.put(SUCCESS_KEY, false);
            responseData.put(
                REASON_KEY,
                "This only works for Spring Boot projects"
            );
            devToolsInterface.send(INIT_APP_RESULT, responseData);
            return;
        }

        // Every generated file is collected here first and written only after the framework choice
        // is validated. An unknown framework therefore leaves the project unchanged, including the
        // theme edits.
        Map<File, String> toWrite = new HashMap<>();

        var applicationClass = SpringBridge.getApplicationClass(context);

        Theme themeAnnotation = applicationClass.getAnnotation(Theme.class);

        if (themeAnnotation == null) {
            String themeName = "my-theme";
            // JavaModifier returns the rewritten source of the application class keyed by its
            // file, so adding the annotation and the interface becomes one more entry in toWrite.
            toWrite.putAll(
                new JavaModifier().modify(
                    applicationClass,
                    operations -> {
                        operations.addClassAnnotation(Theme.class, themeName);
                        operations.addInterface(AppShellConfigurator.class);
                    }
                )
            );
            // If the theme folder already exists, createTheme contributes nothing and only the
            // annotation is added.
            toWrite.putAll(createTheme(projectManager, themeName));
        }

        File toOpen;
        if (framework.equals("flow")) {
            Map<? extends File, String> flowView = addFlowView(
                projectManager,
                applicationClass
            );
            toWrite.putAll(flowView);
            // Each view map holds exactly one entry, so its single key is the file that is opened
            // in the IDE afterwards.
            toOpen = flowView.keySet().iterator().next();
        } else if (framework.equals("hilla")) {
            Map<File, String> hillaView = addHillaView(projectManager);
            toWrite.putAll(hillaView);
            toOpen = hillaView.keySet().iterator().next();
        } else {
            responseData.put(SUCCESS_KEY, false);
            responseData.put(REASON_KEY, "Unknown framework " + framework);
            devToolsInterface.send(INIT_APP_RESULT, responseData);
            return;
        }

        // Each file is written separately with the same "Project generation" description. HashMap
        // gives no order, so the files may be written in any order.
        for (Map.Entry<File, String> entry : toWrite.entrySet()) {
            projectManager.writeFile(
                entry.getKey(),
                "Project generation",
                entry.getValue()
            );
        }

        if (toOpen != null) {
            try {
                // Wait a moment before opening the new view in the IDE
                Thread.sleep(1000);
                IdeUtils.openFile(toOpen, 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // REFRESH_KEY asks the client to reload so that the new theme and route take effect.
        responseData.put(SUCCESS_KEY, true);
        responseData.put(REFRESH_KEY, true);
        devToolsInterface.send(INIT_APP_RESULT, responseData);
    }

    private Map<File, String> addHillaView(ProjectManager projectManager) {
        File frontendFolder = projectManager.getFrontendFolder();

        File viewFile = new File(new File(frontendFolder, "views"), "@index.tsx");
        String viewTemplate = getViewTemplate(projectManager, viewFile);

        return Collections.singletonMap(viewFile, viewTemplate);
    }

    /**
     * Places HomeView.java in a "views" folder next to the application class source, in the
     * package "<application package>.views". With application class com.example.Application, the
     * view is com.example.views.HomeView.
     */
    private Map<? extends File, String> addFlowView(
        ProjectManager projectManager,
        Class<?> applicationClass
    ) {
        File applicationFile = projectManager.getFileForClass(
            applicationClass
        );
        String basePackage = applicationClass.getPackage().getName();

        File viewFolder = new File(
            applicationFile.getParentFile(),
            "views"
        );
        File viewFile = new File(viewFolder, "HomeView.java");

        String relativeViewName = projectManager.getProjectRelativeName(
            viewFile
        );
        String viewPackage = basePackage + ".views";
        // The first %s is replaced with the package and the second with the view's
        // project-relative path, in that order, by the String.format call below.
        String content = """
            package %s;

            import com.vaadin.flow.component.html.H1;
            import com.vaadin.flow.component.html.Paragraph;
            import com.vaadin.flow.component.orderedlayout.VerticalLayout;
            import com.vaadin.flow.router.Route;

            @Route("")
            public class HomeView extends VerticalLayout {

                public HomeView() {

                    add(new H1("Welcome to your new application"));
                    add(new Paragraph("This is the home view"));

                    add(new Paragraph("You can edit this view in %s"));

                }
            }
            """;

        return Collections.singletonMap(
            viewFile,
            String.format(content, viewPackage, relativeViewName)
        );
    }

    private static String getViewTemplate(
        ProjectManager projectManager,
        File viewFile
    ) {
        String relativeViewName = projectManager.getProjectRelativeName(
            viewFile
        );

        String template = """
            export default function HomeView() {
              return (
                <div>
                  <h1>Welcome to your new application</h1>
                  <p>This is the home view.</p>
                  <p>
                    You can edit this view in <code>%s</code> or by
                    activating Copilot by clicking the icon in the lower right corner
                  </p>
                </div>
              );
            }

            """;
        return String.format(template, relativeViewName);
    }

    /**
     * Returns an empty styles.css under frontend/themes/<themeName> only when that theme folder
     * does not exist yet, so an existing theme's files are never overwritten.
     */
    private Map<File, String> createTheme(
        ProjectManager projectManager,
        String themeName
    ) {
        File frontendFolder = projectManager.getFrontendFolder();
        File themeFolder = new File(
            new File(frontendFolder, "themes"),
            themeName
        );
        File stylesCss = new File(themeFolder, "styles.css");
        if (!themeFolder.exists()) {
            return Collections.singletonMap(stylesCss, "");
        } else {
            return Collections.emptyMap();
        }
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(ApplicationInitializer.class);
    }

}
