package com.vaadin.copilot;

import com.vaadin.copilot.exception.CopilotException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of the plug-in itself, as the build wrote it into {@code copilot-version.properties}.
 */
public class CopilotVersion {

    private static final String RESOURCE = "copilot-version.properties";

    private static String version;

    private CopilotVersion() {
    }

    /**
     * Gets the version of the plug-in.
     *
     * @return the plug-in's version, from the build
     */
    public static synchronized String getVersion() {
        if (version == null) {
            try (InputStream in = CopilotVersion.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new CopilotException("The resource " + RESOURCE + " is missing from the build");
                }
                Properties properties = new Properties();
                properties.load(in);
                version = properties.getProperty("version");
            } catch (IOException e) {
                throw new CopilotException("Unable to read " + RESOURCE, e);
            }
        }
        return version;
    }
}
