package com.vaadin.copilot;

import com.vaadin.copilot.ide.CopilotIDEPlugin;
import com.vaadin.flow.component.internal.ComponentTracker;
import com.vaadin.flow.router.RouteData;
import com.vaadin.flow.server.AbstractConfiguration;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.frontend.FrontendUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads and writes the files of the running application's project, from the project folders that
 * the application configuration gives. Writes go through the IDE plug-in when it is active.
 */
public class ProjectManager {

    private final AbstractConfiguration configuration;
    private final CopilotIDEPlugin idePlugin;

    public ProjectManager(AbstractConfiguration configuration) {
        this.configuration = configuration;
        this.idePlugin = new CopilotIDEPlugin(getProjectRoot().toPath());
    }

    public File getProjectRoot() {
        return configuration.getProjectFolder();
    }

    public File getJavaSourceFolder() {
        return configuration.getJavaSourceFolder();
    }

    public File getJavaResourceFolder() {
        return configuration.getJavaResourceFolder();
    }

    public File getFrontendFolder() {
        return FrontendUtils.getProjectFrontendDir(configuration);
    }

    public File getHillaViewsFolder() {
        return new File(getFrontendFolder(), FrontendUtils.HILLA_VIEWS_PATH);
    }

    /**
     * The folder of the project's Flow views: the folder of the first registered route's source,
     * or the Java source folder when no route has a source in the project.
     */
    public File getFlowNewViewFolder(VaadinSession session) {
        List<RouteData> routes = RouteHandler.getServerRoutes(session);
        return routes.stream().map(route -> getFileForClass(route.getNavigationTarget())).filter(File::exists)
                .map(File::getParentFile).findFirst().orElse(getJavaSourceFolder());
    }

    public File getFileForClass(Class<?> cls) {
        return getFileForClass(cls.getName());
    }

    /**
     * The source file of a class in the Java source folder; a nested class gives its top level class'
     * file. The file may not exist.
     */
    public File getFileForClass(String className) {
        String topLevel = className.contains("$") ? className.substring(0, className.indexOf('$')) : className;
        return new File(getJavaSourceFolder(), Util.getFilenameFromClassName(topLevel));
    }

    /**
     * The source file (Java or Kotlin) of the class that a tracked location is in.
     */
    public File getSourceFile(ComponentTracker.Location location) {
        File file = location.findSourceFile(configuration);
        return file != null ? file : getFileForClass(location.className());
    }

    /**
     * The package that a file in the Java source folder belongs to.
     */
    public String getJavaPackage(File file) {
        Path folder = getJavaSourceFolder().toPath().relativize(file.getParentFile().toPath());
        return folder.toString().replace(File.separatorChar, '.');
    }

    /**
     * Removes the characters that have no place in a file name.
     */
    public String sanitizeFilename(String filename) {
        return filename.replaceAll("[^\\w.-]", "");
    }

    public String getProjectRelativeName(File file) {
        return getProjectRoot().toPath().relativize(file.toPath()).toString();
    }

    public String makeRelative(String absolutePath) throws IOException {
        Path root = getProjectRoot().toPath().toAbsolutePath().normalize();
        Path path = Path.of(absolutePath).toAbsolutePath().normalize();
        if (!path.startsWith(root)) {
            throw new IOException("File " + absolutePath + " is not inside the project " + root);
        }
        return root.relativize(path).toString();
    }

    public File makeAbsolute(String projectRelativePath) {
        return getProjectRoot().toPath().resolve(projectRelativePath).toFile();
    }

    public String readFile(String path) throws IOException {
        return readFile(new File(path));
    }

    public String readFile(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public void writeFile(File file, String undoLabel, String content) throws IOException {
        if (idePlugin.isActive()) {
            idePlugin.writeFile(file, undoLabel, content);
            return;
        }
        File folder = file.getAbsoluteFile().getParentFile();
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Unable to create folder " + folder);
        }
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    public CopilotIDEPlugin getIdePlugin() {
        return idePlugin;
    }
}
