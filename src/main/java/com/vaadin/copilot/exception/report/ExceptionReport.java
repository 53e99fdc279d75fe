package com.vaadin.copilot.exception.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of a failed operation that are sent to the client with the error response: a title, name/value pairs
 * describing the request, the UI nodes involved and the relevant source files.
 */
public class ExceptionReport {

    private String title;
    private List<ExceptionReportRelevantPairData> relevantPairs = new ArrayList<>();
    private List<ExceptionReportRelevantComponentNode> nodes = new ArrayList<>();
    private final List<ExceptionReportFileItem> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ExceptionReportRelevantPairData> getRelevantPairs() {
        return relevantPairs;
    }

    public void setRelevantPairs(List<ExceptionReportRelevantPairData> relevantPairs) {
        this.relevantPairs = relevantPairs;
    }

    public List<ExceptionReportRelevantComponentNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<ExceptionReportRelevantComponentNode> nodes) {
        this.nodes = nodes;
    }

    public List<ExceptionReportFileItem> getItems() {
        return items;
    }

    public void addItem(ExceptionReportFileItem item) {
        items.add(item);
    }
}
