package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.Node;

/**
 * Static helpers for reading and changing the JavaParser tree of a view source.
 */
public class JavaRewriterUtil {

    private JavaRewriterUtil() {
    }

    /**
     * Finds the closest ancestor of the given type, starting from the node itself.
     *
     * @return the ancestor, or null if there is none
     */
    public static <T extends Node> T findAncestor(Node node, Class<T> type) {
        Node current = node;
        while (current != null && !type.isInstance(current)) {
            current = current.getParentNode().orElse(null);
        }
        return type.cast(current);
    }
}
