package com.vaadin.copilot;

import com.vaadin.copilot.exception.KotlinNotSupportedException;

import java.io.File;

/**
 * Guards the Java-only operations against Kotlin sources.
 */
public final class KotlinUtil {

    private KotlinUtil() {
    }

    /**
     * Refuses a Kotlin source file.
     *
     * @param file
     *            the source file an operation is about to change
     * @throws KotlinNotSupportedException
     *             if the file is a Kotlin file
     */
    public static void throwIfKotlin(File file) {
        if (file.getName().endsWith(".kt")) {
            throw new KotlinNotSupportedException();
        }
    }
}
