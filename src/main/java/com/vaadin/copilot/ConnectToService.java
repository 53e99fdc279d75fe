package com.vaadin.copilot;

/**
 * Constants for connecting UI components to a backend service.
 */
public final class ConnectToService {

    /**
     * Type name of String as used in service method signatures and bean properties.
     */
    public static final String STRING_TYPE = "java.lang.String";

    private ConnectToService() {
        // Only constants
    }
}
