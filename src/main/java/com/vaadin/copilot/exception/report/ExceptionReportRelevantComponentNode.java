package com.vaadin.copilot.exception.report;

/**
 * A UI node involved in the failed request, identified by its node and UI ids, with a text telling why it is
 * relevant, e.g. "Component to Modify".
 */
public class ExceptionReportRelevantComponentNode {

    private int nodeId;
    private int uiId;
    private String relevance;

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getUiId() {
        return uiId;
    }

    public void setUiId(int uiId) {
        this.uiId = uiId;
    }

    public String getRelevance() {
        return relevance;
    }

    public void setRelevance(String relevance) {
        this.relevance = relevance;
    }
}
