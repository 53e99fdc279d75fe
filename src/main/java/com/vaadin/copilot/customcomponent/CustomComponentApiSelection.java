/*
 * Holds a method name, an AddReplace action and a method call index.
 */
package com.vaadin.copilot.customcomponent;

import com.vaadin.copilot.rewriter.AddReplace;

public record CustomComponentApiSelection(String methodName, AddReplace action, Integer methodCallIndex) {
}
