package com.vaadin.copilot.rewriter;

import java.util.List;
import java.util.Map;

/**
 * A component template sent by the client, independent of the source language it is written into: the tag, the
 * optional Java class name, the properties and the child templates.
 */
public interface CopilotComponent {

    /** The tag (element or component name), may be null when a class name is given. */
    String tag();

    /** The fully qualified class name, may be null. */
    String className();

    /** The properties to set, by name. */
    Map<String, Object> props();

    /** The child templates. */
    List<? extends CopilotComponent> children();
}
