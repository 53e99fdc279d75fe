package com.vaadin.copilot.exception.report;

/**
 * A name and value that describe the failed request, e.g. "Function" and "setText".
 */
public record ExceptionReportRelevantPairData(String name, String value) {
}
