package com.vaadin.copilot.customcomponent;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.copilot.ComponentSourceFinder;
import com.vaadin.copilot.rewriter.AddReplace;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.server.VaadinSession;

/**
 * Reads the custom component details of rewrite requests.
 */
public class CustomComponentHelper {

    /**
     * The request key of the selected custom component API, an object with "methodName", "action" (add or replace)
     * and an optional "methodCallIndex".
     */
    public static final String CUSTOM_COMPONENT_API_KEY = "customComponentApiSelection";

    /**
     * The request key of the class that is being edited when the user has drilled down into a custom component.
     */
    public static final String ACTIVE_JAVA_CLASS_NAME_KEY = "activeJavaClassName";

    private CustomComponentHelper() {
        // Only static helpers
    }

    /**
     * Returns the custom component API selected in the request.
     *
     * @param data
     *            the request data
     * @return the selection, or null if the request has none
     */
    public static CustomComponentApiSelection extractFromRequest(JsonNode data) {
        JsonNode selection = data.get(CUSTOM_COMPONENT_API_KEY);
        if (selection == null || selection.isNull()) {
            return null;
        }
        Integer methodCallIndex = selection.hasNonNull("methodCallIndex") ? selection.get("methodCallIndex").asInt()
                : null;
        String action = selection.hasNonNull("action") ? selection.get("action").asText() : null;
        return new CustomComponentApiSelection(selection.get("methodName").asText(), AddReplace.find(action),
                methodCallIndex);
    }

    /**
     * Returns whether the given node is the custom component that the user has drilled down into, i.e. the request
     * names a custom component class as the active class and the node is an instance of exactly that class.
     *
     * @param session
     *            the session of the UI
     * @param data
     *            the request data
     * @param node
     *            the node reference, with "uiId" and "nodeId"
     * @return true if the node is the drilled-down custom component
     */
    public static boolean isDrilledDownComponent(VaadinSession session, JsonNode data, JsonNode node) {
        if (node == null || !data.hasNonNull(ACTIVE_JAVA_CLASS_NAME_KEY)) {
            return false;
        }
        String activeJavaClassName = data.get(ACTIVE_JAVA_CLASS_NAME_KEY).asText();
        if (!CustomComponents.isCustomComponent(activeJavaClassName)) {
            return false;
        }
        Component component = new ComponentSourceFinder(session).getComponent(node.get("uiId").asInt(),
                node.get("nodeId").asInt());
        return component.getClass().getName().equals(activeJavaClassName);
    }
}
