/*
 * Loads the properties file that CopilotIDEPlugin locates and exposes its port, IDE, version and
 * supported actions through getters.
 */
package com.vaadin.copilot.ide;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CopilotIDEPluginProperties {

    private static final String PORT_PROPERTY = "port";
    private static final String IDE_PROPERTY = "ide";
    private static final String VERSION_PROPERTY = "version";
    private static final String SUPPORTED_ACTIONS_PROPERTY = "supportedActions";

    private final Properties props = new Properties();

    /**
     * A load failure is only logged and leaves props empty, so the string getters return null and
     * getPort throws.
     */
    CopilotIDEPluginProperties(File file) {
        try (FileReader propsReader = new FileReader(file)) {
            props.load(propsReader);
        } catch (IOException ex) {
            getLogger().warn("Cannot load plugin properties");
        }
    }

    int getPort() {
        return Integer.parseInt(props.getProperty(PORT_PROPERTY));
    }

    String getIde() {
        return props.getProperty(IDE_PROPERTY);
    }

    String getVersion() {
        return props.getProperty(VERSION_PROPERTY);
    }

    List<String> getSupportedActions() {
        String actions = props.getProperty(SUPPORTED_ACTIONS_PROPERTY);
        // Splits on commas without trimming: "undo,redo" gives [undo, redo] and "undo, redo" gives
        // [undo, " redo"]; an absent property gives an empty list.
        return actions != null ? Arrays.stream(actions.split(",")).toList() : Collections.emptyList();
    }

    private static Logger getLogger() {
        // Logs under the CopilotIDEPlugin logger name, not this class's name.
        return LoggerFactory.getLogger(CopilotIDEPlugin.class);
    }

}
