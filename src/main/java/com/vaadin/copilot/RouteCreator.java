/*
 * Creates new view source files for a Flow (Java) or Hilla (TSX) route inside the project. Both
 * public create methods follow the same order: validate the route, refuse it if a server route
 * with the same template exists or the target file is already there, then get the file content
 * from NewRouteTemplateHandler, wait for it, and write it through ProjectFileManager under an "Add
 * route" undo label. Flow content is also parsed and checked before it is written. The static
 * helpers map user input to a file path under the framework's source folder and give the package
 * or folder of new views relative to that folder.
 */
package com.vaadin.copilot;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.vaadin.copilot.exception.CopilotException;
import com.vaadin.copilot.exception.RouteDuplicatedException;
import com.vaadin.copilot.ide.CopilotIDEPlugin;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.copilot.javarewriter.JavaSource;
import com.vaadin.copilot.routes.AccessRequirement;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.util.SharedUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteCreator {

    private final NewRouteTemplateHandler newRouteTemplateHandler = new NewRouteTemplateHandler();
    /**
     * Used only by existsRoute, which looks up the server routes registered for this session.
     */
    private final VaadinSession vaadinSession;
    static final String VIEW_FROM_IMAGE_TEMPLATE_NAME = "from-image";

    private static Logger getLogger() {
        return LoggerFactory.getLogger(RouteCreator.class);
    }

    public RouteCreator(VaadinSession vaadinSession) {
        this.vaadinSession = vaadinSession;
    }

    /**
     * Create a Flow view at the specified path with the specified route
     *
     * @param title
     *            The title for the view
     * @param route
     *            The route
     * @param qualifiedClassNamePath
     *            The path to save the view in
     * @param accessRequirement
     *            The access requirement for the route (see {@link AccessRequirement})
     * @param layoutClass
     *            An optional layout class to use
     * @param templateFileName
     *            An optional template file name
     * @param addToMenu
     *            {@code true} if this view should be shown in the menu
     * @throws IOException
     * @throws RouteDuplicatedException
     */
    public void createFlowView(
            String title,
            String route,
            Path qualifiedClassNamePath,
            AccessRequirement accessRequirement,
            Class<?> layoutClass,
            String templateFileName,
            String templateData,
            Boolean addToMenu)
            throws IOException, RouteDuplicatedException {

        getLogger().debug("Creating Flow view for route {}", route);
        throwIfInvalidRoute(route);

        // The class name is the file name without ".java", so "com/example/MyView.java" gives
        // "MyView".
        String className = qualifiedClassNamePath.getFileName().toString().replace(".java", "");

        // Any character that sanitizing would change or drop makes the name unequal to its
        // sanitized form, and the view is refused.
        if (!ProjectFileManager.get().sanitizeFilename(className).equals(className)) {
            throw new IllegalArgumentException("Invalid filename " + className);
        }
        File viewFile = qualifiedClassNamePath.toFile();

        String viewsPackage = ProjectFileManager.get().getJavaPackage(viewFile);

        // Both a route already registered on the server and a file already on disk count as a
        // duplicate, so an existing view is never overwritten.
        if (existsRoute(route)) {
            throw new RouteDuplicatedException(route);
        }

        if (viewFile.exists()) {
            throw new RouteDuplicatedException(route);
        }
        // Creates any missing package folders so that writeFile has a parent directory.
        viewFile.getParentFile().mkdirs();

        var flowTemplateRequest = new NewRouteTemplateHandler.FlowTemplateRequest(
                viewsPackage,
                route,
                title,
                className,
                accessRequirement,
                layoutClass,
                templateFileName,
                templateData,
                addToMenu);
        try {
            // Blocks until the template future completes; a failure inside it surfaces here as an
            // ExecutionException.
            String content = newRouteTemplateHandler.getFlowTemplate(flowTemplateRequest).get();
            // Validation runs before writing, so a rejected template leaves no file behind.
            throwIfGeneratedFileSourceIsInvalid(content);
            ProjectFileManager.get().writeFile(viewFile, CopilotIDEPlugin.undoLabel("Add route"), content);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // set interrupt flag
            throw new IOException("Unable to create route: " + e.getMessage(), e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An IOException from the template step is rethrown as is; any other cause is wrapped
            // in a new IOException that keeps it as its cause.
            if (cause instanceof IOException) { // If can be, we keep the original exception
                throw (IOException) cause;
            }
            throw new IOException("Unable to create route: " + e.getMessage(), cause);
        }
    }

    /**
     * Throws if the {@code content} has an issue like a variable name same as the view class name used in an
     * initialization.
     */
    private void throwIfGeneratedFileSourceIsInvalid(String content) {
        CompilationUnit compilationUnit;
        try {
            // A syntax error in the generated code is reported as a CopilotException that blames
            // the user input.
            compilationUnit = new JavaSource(null, content, true).getCompilationUnit();
        } catch (ParseProblemException e) {
            throw new CopilotException("Failed to parse the file due to invalid user input", e.getCause());
        }
        ClassOrInterfaceDeclaration classDeclaration = compilationUnit
                .findFirst(ClassOrInterfaceDeclaration.class)
                .orElseThrow(() -> new CopilotException("Generated content is not valid"));
        String classSimpleName = classDeclaration.getNameAsString();
        // Looks for any "new X(...)" inside the class whose type name is the class's own simple
        // name. Such an expression shows that the template uses the chosen view name for something
        // else, which collides with the generated class.
        boolean expressionSameWithClassNamePresent = classDeclaration.findAll(ObjectCreationExpr.class).stream()
                .anyMatch(objectCreationExpr -> classSimpleName.equals(objectCreationExpr.getType().getNameAsString()));
        if (expressionSameWithClassNamePresent) {
            throw new CopilotException("Invalid view name “" + classSimpleName + "”: " + "this name conflicts with an"
                    + " existing variable in the generated template. Use a unique view name to avoid collisions.");
        }
    }

    private void throwIfInvalidRoute(String route) {
        // An empty route is allowed without further checks.
        if (route.isEmpty()) {
            return;
        }
        // Only letters, digits, '-' and '/' are allowed, so "admin/user-list" passes and
        // "admin_list" fails.
        if (!route.matches("^[a-zA-Z0-9-/]*$")) {
            throw new IllegalArgumentException(
                    "Routes can only contain letters, numbers, dashes and separators (/): " + route);
        }
        // Rejects routes made only of separators and dashes, such as "-/-".
        if (!route.matches(".*[a-zA-Z0-9]+.*")) {
            throw new IllegalArgumentException("Route must contain at least one letter or number: " + route);
        }
        // "a//b" fails here even though it passed the character check above.
        if (route.contains("//")) {
            throw new IllegalArgumentException("Route must not contain consecutive slashes: " + route);
        }
    }

    /**
     * Derives a view class name from the last path segment of the route. For "admin/user-list" the
     * segment "user-list" is turned into a Java identifier and capitalized; an empty route yields
     * "Main".
     */
    static String getFlowViewName(String route) {
        // String.split drops trailing empty strings, so "admin/" yields ["admin"] and the last
        // element is "admin".
        String[] parts = route.split("/");
        String filename = parts[parts.length - 1];
        String identifier;
        if (!filename.isEmpty() && !filename.endsWith("/")) {
            identifier = SharedUtil.capitalize(JavaRewriterUtil.getJavaIdentifier(filename, 100));
        } else {
            identifier = "Main";
        }
        return identifier;
    }

    /**
     * Create a Hilla view at the specified path
     *
     * @param title
     *            The title for the view
     * @param route
     *            The (web) route to create the view for.
     * @param filePath
     *            The path to save the view in
     * @param accessRequirement
     *            The access requirement for the route (see {@link AccessRequirement})
     * @param templateFileName
     *            An optional template file name
     * @param addToMenu
     *            {@code true} if this view should be shown in the Hilla menu
     * @throws IOException
     *             If the view could not be created, a message with the error cause is provided.
     */
    public void createHillaView(
            String title,
            String route,
            Path filePath,
            AccessRequirement accessRequirement,
            String templateFileName,
            String templateData,
            boolean addToMenu)
            throws IOException, RouteDuplicatedException {
        getLogger().debug("Creating Hilla view for route {}", route);
        throwIfInvalidRoute(route);
        // Derives the absolute path of the target file; a path that is empty or ends in "/" gets
        // "@index" appended.
        String filenameWithPath = filePath.toFile().getAbsolutePath();
        if (filenameWithPath.isEmpty() || filenameWithPath.endsWith("/")) {
            filenameWithPath += "@index";
        }

        if (existsRoute(route)) {
            throw new RouteDuplicatedException(route);
        }

        if (filePath.toFile().exists()) {
            throw new RouteDuplicatedException(filePath.toString());
        }
        // The view name is the file name without ".tsx", for example "about.tsx" gives "about".
        String viewName = filePath.toFile().getName().replace(".tsx", "");

        // File names starting with "@", such as "@index.tsx", get an empty view name.
        if (viewName.startsWith("@")) {
            viewName = "";
        }
        var hillaTemplateRequest = new NewRouteTemplateHandler.HillaTemplateRequest(
                viewName, title, accessRequirement, templateFileName, templateData, addToMenu);

        try {
            String content = newRouteTemplateHandler.getHillaTemplate(hillaTemplateRequest).get();
            ProjectFileManager.get().writeFile(filePath.toFile(), CopilotIDEPlugin.undoLabel("Add route"), content);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // set interrupt flag
            throw new IOException("Unable to create route: " + e.getMessage(), e);
        } catch (ExecutionException e) {
            throw new IOException("Unable to create route: " + e.getMessage(), e.getCause());
        }
    }

    /**
     * Returns where new views go, relative to the framework's source root. For Flow, a source root
     * "src/main/java" and a view folder "src/main/java/com/example/views" give
     * "com/example/views", which becomes "com.example.views". For Hilla, the relative folder path
     * is returned with its separators unchanged.
     */
    public static String getNewClassPackageNameRelative(String framework, VaadinSession session) {
        File directoryFolder;
        if ("hilla".equals(framework)) {
            directoryFolder = ProjectFileManager.get().getHillaViewsFolder();
        } else if ("flow".equals(framework)) {
            directoryFolder = ProjectFileManager.get().getFlowNewViewFolder(session);
        } else {
            // Only "hilla" and "flow" are accepted; getPackageFolder below applies the same rule.
            throw new IllegalArgumentException("Unknown framework: " + framework);
        }

        // Convert the directory file to a path
        Path packageFolderPath = getPackageFolder(framework);
        Path path = directoryFolder.toPath();

        // relativize requires both paths to be of the same kind, absolute or relative.
        String relativePathStr = packageFolderPath.relativize(path).toString();

        // Replace path separators with .
        if ("flow".equals(framework)) {
            return relativePathStr.replace("\\", ".").replace("/", ".");
        }
        return relativePathStr;
    }

    /**
     * Turns user input into the file to create under the framework's source root. For Hilla,
     * "about" becomes "about.tsx" and a name that already ends in ".tsx" is kept as is. For Flow,
     * "com.example.MyView" and "com.example.MyView.java" both become "com/example/MyView.java".
     */
    public static Path getNewFilePath(String framework, String qualifiedClassNameOrViewFile) {

        String sanitizedFilePath;
        if ("hilla".equals(framework)) {
            String filePathToCreate = qualifiedClassNameOrViewFile;
            if (!FilenameUtils.isExtension(qualifiedClassNameOrViewFile, "tsx")) {
                filePathToCreate = qualifiedClassNameOrViewFile + ".tsx";
            }
            sanitizedFilePath = filePathToCreate;
        } else if ("flow".equals(framework)) {
            String filePathToCreate = qualifiedClassNameOrViewFile;
            // The ".java" extension is stripped first so that its dot is not turned into a path
            // separator below.
            if (FilenameUtils.isExtension(qualifiedClassNameOrViewFile, "java")) {
                filePathToCreate =
                        qualifiedClassNameOrViewFile.substring(0, qualifiedClassNameOrViewFile.lastIndexOf('.'));
            }
            filePathToCreate = filePathToCreate.replace(".", File.separator);
            filePathToCreate += ".java";
            sanitizedFilePath = filePathToCreate;
        } else {
            throw new IllegalArgumentException("Unknown framework: " + framework);
        }
        Path packageFolder = getPackageFolder(framework);
        Path filePath = packageFolder.resolve(sanitizedFilePath);
        // Both paths are normalized so that ".." segments are resolved before the prefix
        // comparison.
        Path baseFolder = packageFolder.toAbsolutePath().normalize();
        // Any result that resolves outside the source root is rejected.
        if (!filePath.toAbsolutePath().normalize().startsWith(baseFolder)) {
            throw new IllegalArgumentException("Invalid file path " + qualifiedClassNameOrViewFile);
        }
        return filePath;
    }

    /**
     * Hilla files live under the frontend folder and Flow files under the Java source folder.
     */
    private static Path getPackageFolder(String framework) {
        File packageFolder;
        if ("hilla".equals(framework)) {
            packageFolder = ProjectFileManager.get().getFrontendFolder();
        } else if ("flow".equals(framework)) {
            packageFolder = ProjectFileManager.get().getJavaSourceFolder();
        } else {
            throw new IllegalArgumentException("Unknown framework: " + framework);
        }
        return packageFolder.toPath();
    }

    /**
     * Reports whether a server route with exactly this template already exists. A match throws
     * inside ifPresent and is caught below; any other RuntimeException while fetching the routes
     * also yields true, so route creation is refused.
     */
    private boolean existsRoute(String route) {
        try {
            RouteHandler.getServerRoutes(vaadinSession).stream()
                    .filter(routeData -> routeData.getTemplate().equals(route))
                    .findAny()
                    .ifPresent(routeData -> {
                        throw new CopilotException("Route already exists: " + route);
                    });
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }
}
