package com.vaadin.copilot.exception.report;

import java.io.File;

/**
 * A source file relevant to the failed request and the content included in the report.
 */
public record ExceptionReportFileItem(File file, String content) {
}
