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

    /**
     * Makes a camel case Java identifier from a text, for example "myView" from "My view".
     *
     * @param maxLength
     *            the longest identifier to return
     */
    public static String getJavaIdentifier(String text, int maxLength) {
        StringBuilder identifier = new StringBuilder();
        for (String word : text.split("[^A-Za-z0-9]+")) {
            if (!word.isEmpty()) {
                identifier.append(identifier.isEmpty() ? Character.toLowerCase(word.charAt(0)) : Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1));
            }
        }
        if (identifier.isEmpty() || Character.isDigit(identifier.charAt(0))) {
            identifier.insert(0, '_');
        }
        return identifier.substring(0, Math.min(maxLength, identifier.length()));
    }
}
