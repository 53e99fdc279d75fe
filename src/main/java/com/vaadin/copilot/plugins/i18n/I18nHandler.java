/*
 * Serves four dev-tools commands about translations: it returns the translation property files,
 * merges keys into the root translations.properties, rewrites component setter calls in Java
 * source into getTranslation calls, and reports which text properties of a component are literals
 * or translation keys. handleMessage picks a handler by command name, copies the request id into a
 * response object, marks the response with an error flag when the handler fails, and sends it
 * under a reply name of its own. The files live in a vaadin-i18n folder under the project's Java
 * resource folder. Reads of the root bundle go through a fresh parentless class loader, while
 * writes go through an Apache Commons Configuration layout.
 */
package com.vaadin.copilot.plugins.i18n;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.CopilotCommand;
import com.vaadin.copilot.JavaRewriteHandler;
import com.vaadin.copilot.ProjectManager;
import com.vaadin.copilot.exception.report.ExceptionReportCreator;
import com.vaadin.copilot.javarewriter.ComponentInfo;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.javarewriter.JavaBatchRewriter;
import com.vaadin.copilot.javarewriter.ComponentInfoFinder;
import com.vaadin.copilot.javarewriter.JavaFileSourceProvider;
import com.vaadin.copilot.javarewriter.JavaRewriter;
import com.vaadin.copilot.javarewriter.SourceSyncChecker;
import com.vaadin.flow.server.startup.ApplicationConfiguration;
import com.vaadin.flow.shared.util.SharedUtil;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each request command gets its own reply command, and every handled reply carries the request's
 * reqId so the client can match it to its request.
 */
public class I18nHandler implements CopilotCommand {

    /**
     * Text properties that get-translatable-properties looks up on a component, in this order,
     * which is also the order of the reply's properties array.
     */
    private static final String[] propertiesToTranslate = { "label", "placeholder", "title", "text", "helperText" };
    private static final String GET_TRANSLATIONS_COMMAND = "get-translations";
    private static final String WRITE_TRANSLATIONS_COMMAND = "write-translations";
    private static final String SET_TRANSLATABLE_PROPERTIES_COMMAND = "set-translatable-properties";
    private static final String GET_TRANSLATABLE_PROPERTIES_COMMAND = "get-translatable-properties";

    /**
     * Reply command names, one for each request command above.
     */
    private static final String TRANSLATIONS_COMMAND = "copilot-translations";
    private static final String TRANSLATIONS_FILE_WRITTEN_COMMAND = "copilot-translations-file-written";
    private static final String TRANSLATABLE_PROPERTIES_SET_COMMAND = "copilot-translatable-properties-set";
    private static final String TRANSLATABLE_PROPERTIES_GET_COMMAND = "copilot-translatable-properties-get";

    private static final String TRANSLATIONS_PROPERTY = "translations";
    private static final String TRANSLATIONS_FILES_PROPERTY = "translationsFiles";
    private static final String COMPONENTS_PROPERTY = "components";
    private static final String COMPONENT_PROPERTY = "component";
    private static final String PROPERTIES_PROPERTY = "properties";
    private static final String KEY_PROPERTY = "key";
    private static final String NAME_PROPERTY = "name";
    /**
     * Set to true in a reply when its handler threw; the reply is still sent.
     */
    private static final String STATUS_ERROR = "error";

    private final ProjectManager projectManager;
    private final ApplicationConfiguration applicationConfiguration;
    private final JavaRewriteHandler javaRewriteHandler;

    /**
     * Builds its own JavaRewriteHandler with a new SourceSyncChecker; the other constructor lets a
     * caller supply one.
     */
    public I18nHandler(ApplicationConfiguration applicationConfiguration, ProjectManager projectManager) {
        this.applicationConfiguration = applicationConfiguration;
        this.projectManager = projectManager;
        this.javaRewriteHandler = new JavaRewriteHandler(new SourceSyncChecker());
    }

    public I18nHandler(ApplicationConfiguration applicationConfiguration, ProjectManager projectManager,
            JavaRewriteHandler javaRewriteHandler) {
        this.projectManager = projectManager;
        this.applicationConfiguration = applicationConfiguration;
        this.javaRewriteHandler = javaRewriteHandler;
    }

    @Override
    public boolean handleMessage(String command, JsonObject data, DevToolsInterface devToolsInterface) {
        if (command.equals(GET_TRANSLATIONS_COMMAND)) {
            String reqId = data.getString("reqId");
            JsonObject responseData = Json.createObject();
            responseData.put("reqId", reqId);
            try {
                handleGetTranslations(responseData);
            } catch (MissingResourceException | IOException e) {
                responseData.put(STATUS_ERROR, true);
                getLogger().error("Unable to get project translations", e);
            }
            devToolsInterface.send(TRANSLATIONS_COMMAND, responseData);
            return true;
        } else if (command.equals(WRITE_TRANSLATIONS_COMMAND)) {
            String reqId = data.getString("reqId");
            JsonObject responseData = Json.createObject();
            responseData.put("reqId", reqId);
            try {
                handleWriteTranslationsFile(data.getObject(TRANSLATIONS_PROPERTY));
            } catch (IOException | ConfigurationException e) {
                responseData.put(STATUS_ERROR, true);
                getLogger().error("Unable to write project translations", e);
            }
            devToolsInterface.send(TRANSLATIONS_FILE_WRITTEN_COMMAND, responseData);
            return true;
        } else if (command.equals(SET_TRANSLATABLE_PROPERTIES_COMMAND)) {
            String reqId = data.getString("reqId");
            JsonObject responseData = Json.createObject();
            responseData.put("reqId", reqId);
            try {
                handleSetComponentProperties(data.getArray(COMPONENTS_PROPERTY));
                // Source is rewritten before the translations are written, so if the rewrite
                // throws, the translations file is left unchanged.
                handleWriteTranslationsFile(data.getObject(TRANSLATIONS_PROPERTY));
            } catch (Exception e) {
                responseData.put(STATUS_ERROR, true);
                getLogger().error("Failed to set component properties", e);
            }
            devToolsInterface.send(TRANSLATABLE_PROPERTIES_SET_COMMAND, responseData);
            return true;
        } else if (command.equals(GET_TRANSLATABLE_PROPERTIES_COMMAND)) {
            String reqId = data.getString("reqId");
            JsonObject responseData = Json.createObject();
            responseData.put("reqId", reqId);
            try {
                handleGetTranslatableProperties(data, responseData);
            } catch (Exception e) {
                responseData.put(STATUS_ERROR, true);
                getLogger().error("Failed to get translatable properties", e);
            }
            devToolsInterface.send(TRANSLATABLE_PROPERTIES_GET_COMMAND, responseData);
            return true;
        }
        return false;
    }

    /**
     * Fills two parts of the reply: translationsFiles maps each matching file name to its raw
     * text, and translations maps each key of the root bundle to its parsed value.
     */
    private void handleGetTranslations(JsonObject responseData) throws IOException {
        JsonObject translations = Json.createObject();
        responseData.put(TRANSLATIONS_PROPERTY, translations);
        JsonObject translationsFiles = Json.createObject();
        responseData.put(TRANSLATIONS_FILES_PROPERTY, translationsFiles);

        // Copilot support all translation files with prefix translations and
        // extension .properties
        Path translationsFileDirPath = getTranslationsFileDirPath();
        // A missing folder leaves translationsFiles empty and is not an error.
        if (Files.exists(translationsFileDirPath)) {
            try (Stream<Path> paths = Files.list(translationsFileDirPath)) {
                // Keeps regular files whose names start with "translations" and end with
                // ".properties", such as translations.properties or translations_de.properties;
                // subfolders are skipped.
                String[] translationsFilesList = paths
                        .filter(candidate -> Files.isRegularFile(candidate))
                        .filter(path -> path.getFileName().toString().endsWith(".properties")
                                && path.getFileName().toString().startsWith("translations"))
                        .map(Path::getFileName).map(Path::toString).toArray(String[]::new);
                for (String translationsFile : translationsFilesList) {
                    Path translationsFilePath = translationsFileDirPath.resolve(translationsFile);
                    String translationsFileContent = Files.readString(translationsFilePath, StandardCharsets.UTF_8);
                    translationsFiles.put(translationsFile, translationsFileContent);
                }
            }

        }

        // Send the root translations file content
        Path translationsFilePath = getTranslationsFilePath();
        // The root bundle is loaded only when translations.properties exists, so a folder with
        // only locale files yields an empty translations object.
        if (Files.exists(translationsFilePath)) {
            ResourceBundle resourceBundle = getBundle(Locale.ROOT);
            resourceBundle.keySet().forEach(key -> {
                translations.put(key, resourceBundle.getString(key));
            });
        }

    }

    /**
     * Merges the given keys into translations.properties, first creating the file and its folders
     * when missing so that loadConfig can open it.
     */
    private void handleWriteTranslationsFile(JsonObject translations) throws IOException, ConfigurationException {
        Path translationsFilePath = getTranslationsFilePath();

        if (!Files.exists(translationsFilePath)) {
            Files.createDirectories(translationsFilePath.getParent());
            Files.createFile(translationsFilePath);
        }

        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        // New entries are written as key=value.
        layout.setGlobalSeparator("=");
        loadConfig(layout, config);

        // Each key from the request replaces an existing value or adds a new entry; keys absent
        // from the request stay in the file, so nothing is ever removed.
        for (String key : translations.keys()) {
            config.setProperty(key, translations.getString(key));
            layout.getComment(key);
        }

        // The whole file is rewritten from the loaded layout plus the updated values.
        writeConfig(layout, config);
    }

    /**
     * Groups the requested properties by source location; if two entries resolve to the same
     * location, the later properties array replaces the earlier one.
     */
    private void handleSetComponentProperties(JsonArray components) {
        HashMap<ComponentTypeAndSourceLocation, JsonArray> componentProperties = new HashMap<>();
        for (int i = 0; i < components.length(); i++) {
            JsonObject componentObject = components.getObject(i);
            JsonObject component = componentObject.getObject(COMPONENT_PROPERTY);
            ComponentTypeAndSourceLocation typeAndSourceLocation = javaRewriteHandler
                    .findTypeAndSourceLocation(component);
            JsonArray properties = componentObject.getArray(PROPERTIES_PROPERTY);
            componentProperties.put(typeAndSourceLocation, properties);
        }

        JavaBatchRewriter batchRewriter = new JavaBatchRewriter(new JavaFileSourceProvider(),
                new ArrayList<>(componentProperties.keySet()), new ExceptionReportCreator());
        // For every property, the component's setter call is replaced with getTranslation of the
        // key; for example, name "label" with key "app.title" turns the setLabel call's argument
        // into getTranslation("app.title").
        batchRewriter.forEachComponent((source, component, rewriter) -> {
            JsonArray properties = componentProperties.get(source);
            for (int p = 0; p < properties.length(); p++) {
                JsonObject propertyInfo = properties.getObject(p);
                String property = propertyInfo.getString(NAME_PROPERTY);
                String key = propertyInfo.getString(KEY_PROPERTY);
                JavaRewriter.Code code = new JavaRewriter.Code(
                        String.format("getTranslation(\"%s\")", escapeJavaStringLiteral(key)));
                String setter = getSetterName(property);
                rewriter.replaceFunctionCall(component, setter, code);
            }
        });
        // Nothing reaches the source files until this call, after every component has been
        // processed.
        batchRewriter.writeResult();
    }

    /**
     * Reports, for one component, each property from propertiesToTranslate that holds either a
     * string literal (as "value") or a getTranslation call with a literal key (as "key"). The
     * request's component object is echoed back.
     */
    private void handleGetTranslatableProperties(JsonObject data, JsonObject responseData) throws IOException {
        JsonObject component = data.getObject(COMPONENT_PROPERTY);
        ComponentTypeAndSourceLocation typeAndSourceLocation = javaRewriteHandler.findTypeAndSourceLocation(component);
        JavaRewriter rewriter = new JavaRewriter();
        ComponentInfo info = new ComponentInfoFinder(new JavaFileSourceProvider(), typeAndSourceLocation).find();
        responseData.put(COMPONENT_PROPERTY, component);

        // Iterate and check if the property is present
        JsonArray listOfProps = Json.createArray();
        for (String property : propertiesToTranslate) {
            try {
                // The result is either a plain String or a parsed expression; null means the
                // property is not set.
                Object result = rewriter.getPropertyValue(info, property);
                if (result != null) {
                    JsonObject propertyObj = Json.createObject();
                    propertyObj.put(NAME_PROPERTY, property);
                    if (result instanceof String value) {
                        propertyObj.put("value", value);
                    } else if (result instanceof MethodCallExpr methodCall
                            && methodCall.getNameAsString().equals("getTranslation")) {
                        // Takes the first argument as the key when it is a string literal,
                        // otherwise the second argument when there is one, for example
                        // getTranslation(x, "greeting") gives "greeting".
                        Optional<String> keyValue = getStringArgument(methodCall.getArgument(0));
                        if (keyValue.isPresent()) {
                            propertyObj.put(KEY_PROPERTY, keyValue.get());
                        } else if (methodCall.getArguments().size() > 1) {
                            keyValue = getStringArgument(methodCall.getArgument(1));
                            keyValue.ifPresent(s -> propertyObj.put(KEY_PROPERTY, s));
                        }
                    }
                    // Two keys means the name plus a value or a key; for example,
                    // getTranslation(someVariable) leaves only the name and is not reported.
                    if (propertyObj.keys().length == 2) {
                        // Setting at the current length appends to the array.
                        listOfProps.set(listOfProps.length(), propertyObj);
                    }

                }
            } catch (IllegalArgumentException ignored) {

            }
        }
        responseData.put(PROPERTIES_PROPERTY, listOfProps);
    }

    /**
     * Only a literal counts; a variable, constant or concatenation yields empty.
     */
    private Optional<String> getStringArgument(Expression argument) {
        if (argument.isStringLiteralExpr()) {
            return Optional.of(argument.asStringLiteralExpr().getValue());
        }
        return Optional.empty();
    }

    /**
     * For example, "helperText" becomes "setHelperText".
     */
    private String getSetterName(String property) {
        return "set" + SharedUtil.capitalize(property);
    }

    /**
     * Produces the body of a Java string literal without the surrounding quotes; for example, a"b
     * becomes a\"b.
     */
    private static String escapeJavaStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\%03o", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the existing translations.properties into both the configuration and the layout; the
     * file must already exist.
     */
    private void loadConfig(PropertiesConfigurationLayout layout, PropertiesConfiguration config)
            throws IOException, ConfigurationException {
        try (BufferedReader reader = Files.newBufferedReader(getTranslationsFilePath(), StandardCharsets.UTF_8)) {
            layout.load(config, reader);
        }
    }

    private void writeConfig(PropertiesConfigurationLayout layout, PropertiesConfiguration config)
            throws IOException, ConfigurationException {
        // Files.newBufferedWriter truncates the existing file, so the saved layout becomes the
        // whole new content.
        try (BufferedWriter writer = Files.newBufferedWriter(getTranslationsFilePath(), StandardCharsets.UTF_8)) {
            layout.save(config, writer);
        }
    }

    /**
     * The root translations file inside the folder from getTranslationsFileDirPath.
     */
    private Path getTranslationsFilePath() {
        return getTranslationsFileDirPath().resolve("translations.properties").normalize();
    }

    private Path getTranslationsFileDirPath() {
        // Matches the bundle base name "vaadin-i18n.translations" used by getBundle, which the
        // loader resolves to vaadin-i18n/translations.properties under the resource folder.
        return projectManager.getJavaResourceFolder().toPath().resolve("vaadin-i18n").normalize();
    }

    /**
     * A new loader on every call means the ResourceBundle cache, which is keyed by class loader,
     * cannot hand back a bundle read before the file was last written. It has no parent, so a copy of the file on the
     * application's own classpath is not read instead. The loader is closed once the bundle is read.
     */
    private URLClassLoader getProjectClassLoader() throws MalformedURLException {
        URL[] urls = { projectManager.getJavaResourceFolder().toURI().toURL() };
        return new URLClassLoader(urls, null);
    }

    /**
     * Called only with Locale.ROOT here, which resolves to the base translations.properties file.
     */
    private ResourceBundle getBundle(Locale locale) throws IOException {
        try (URLClassLoader loader = getProjectClassLoader()) {
            return ResourceBundle.getBundle("vaadin-i18n.translations", locale, loader);
        }
    }

    /**
     * Logger named after this class.
     */
    private Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }
}
