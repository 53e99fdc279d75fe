package com.vaadin.copilot.customcomponent;

import java.io.File;

/**
 * A component class written in the project, whose content can be edited by drilling down into it.
 *
 * @param type
 *            the component class
 * @param sourceFile
 *            the source file of the class
 */
public record CustomComponent(Class<?> type, File sourceFile) {
}
