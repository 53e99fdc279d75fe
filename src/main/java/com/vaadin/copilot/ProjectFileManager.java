package com.vaadin.copilot;

import com.vaadin.flow.server.AbstractConfiguration;

/**
 * The project file access of the running application, shared by all handlers. {@link Copilot}
 * creates it when the application's configuration is known.
 */
public class ProjectFileManager extends ProjectManager {

    private static ProjectFileManager instance;

    private ProjectFileManager(AbstractConfiguration configuration) {
        super(configuration);
    }

    static synchronized ProjectFileManager initialize(AbstractConfiguration configuration) {
        instance = new ProjectFileManager(configuration);
        return instance;
    }

    public static ProjectFileManager get() {
        if (instance == null) {
            throw new IllegalStateException("The project file manager has not been initialized");
        }
        return instance;
    }
}
