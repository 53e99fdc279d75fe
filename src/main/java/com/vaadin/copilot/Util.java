package com.vaadin.copilot;

import com.vaadin.flow.shared.util.SharedUtil;

/**
 * Small helpers for class names and Java bean accessor names.
 */
public class Util {

    private Util() {
        // Only static helpers
    }

    /**
     * Returns the simple name of a class name, e.g. "com.example.Person" gives "Person". Nested class names keep
     * only the part after the last '$'.
     *
     * @param className
     *            the fully qualified or simple class name
     * @return the simple class name
     */
    public static String getSimpleName(String className) {
        String name = className.substring(className.lastIndexOf('.') + 1);
        return name.substring(name.lastIndexOf('$') + 1);
    }

    /**
     * Returns the package name of a class name, e.g. "com.example.Person" gives "com.example", and a name without
     * a package gives "".
     *
     * @param className
     *            the fully qualified class name
     * @return the package name or an empty string
     */
    public static String getPackageName(String className) {
        int lastDot = className.lastIndexOf('.');
        return lastDot == -1 ? "" : className.substring(0, lastDot);
    }

    /**
     * Returns the source file path of a class, relative to a source folder, e.g. "com.example.Person" gives
     * "com/example/Person.java".
     *
     * @param className
     *            the fully qualified class name
     * @return the relative file name
     */
    public static String getFilenameFromClassName(String className) {
        return className.replace('.', '/') + ".java";
    }

    /**
     * Returns the getter name for a property, "isActive" for a primitive boolean and "getName" otherwise.
     *
     * @param propertyName
     *            the property name
     * @param javaType
     *            the Java type of the property
     * @return the getter name
     */
    public static String getGetterName(String propertyName, String javaType) {
        String prefix = "boolean".equals(javaType) ? "is" : "get";
        return prefix + SharedUtil.capitalize(propertyName);
    }

    /**
     * Returns the setter name for a property, e.g. "name" gives "setName".
     *
     * @param propertyName
     *            the property name
     * @return the setter name
     */
    public static String getSetterName(String propertyName) {
        return "set" + SharedUtil.capitalize(propertyName);
    }

    /**
     * Doubles single quotes so that the value can be put inside a single-quoted SQL string.
     *
     * @param value
     *            the value
     * @return the escaped value
     */
    public static String escapeSingleQuote(String value) {
        return value.replace("'", "''");
    }
}
