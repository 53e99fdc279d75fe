/*
 * Collects a title, relevant pairs, relevant component nodes and component infos, then builds an
 * ExceptionReport from them in create. For each component info it adds the Java source of the file
 * where the component is created. If the component is attached in a different file, that file's
 * source is added too. Each source has its package declaration and any import starting with
 * com.vaadin or org.vaadin stripped. Files are deduplicated by absolute path through
 * addedFilePaths, which persists across create calls, so a file is emitted at most once per
 * creator.
 */
package com.vaadin.copilot.exception.report;

import com.vaadin.copilot.javarewriter.ComponentAttachInfo;
import com.vaadin.copilot.javarewriter.ComponentCreateInfo;
import com.vaadin.copilot.javarewriter.ComponentInfo;
import com.github.javaparser.ast.CompilationUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

public class ExceptionReportCreator {

    private String title;
    /**
     * Component infos are only stored here; their source files are read and trimmed later, in
     * create.
     */
    private final List<ComponentInfo> componentInfoList = new ArrayList<>();
    private final List<ExceptionReportRelevantPairData> relevantPairs = new ArrayList<>();
    private final List<ExceptionReportRelevantComponentNode> relevantComponentNodes = new ArrayList<>();

    /**
     * Absolute paths of files already turned into report items, checked and filled by
     * computeIfFileAbsent.
     */
    private final Set<String> addedFilePaths = new HashSet<>();

    public void addRelevantPair(ExceptionReportRelevantPairData pair) {
        relevantPairs.add(pair);
    }

    public void addRelevantComponentNode(ExceptionReportRelevantComponentNode exceptionReportRelevantComponentNode) {
        this.relevantComponentNodes.add(exceptionReportRelevantComponentNode);
    }

    /**
     * Reads the nodeId and uiId fields of the component JSON; if either is absent, get returns
     * null and the asInt call throws NullPointerException.
     */
    public void addRelevantComponentNode(String relevance, JsonNode component) {
        ExceptionReportRelevantComponentNode exceptionReportRelevantComponentNode = new ExceptionReportRelevantComponentNode();
        exceptionReportRelevantComponentNode.setNodeId(component.get("nodeId").asInt());
        exceptionReportRelevantComponentNode.setUiId(component.get("uiId").asInt());
        exceptionReportRelevantComponentNode.setRelevance(relevance);
        addRelevantComponentNode(exceptionReportRelevantComponentNode);
    }

    public ExceptionReport create() {
        ExceptionReport report = new ExceptionReport();
        report.setTitle(title);
        report.setRelevantPairs(relevantPairs);
        report.setNodes(relevantComponentNodes);
        // Component infos are processed in insertion order, so a file shared by several of them is
        // reported under the first one that reaches it.
        for (ComponentInfo componentInfo : componentInfoList) {
            List<ExceptionReportFileItem> relevantContent = findRelevantContent(componentInfo);
            relevantContent.forEach(report::addItem);
        }
        return report;
    }

    private List<ExceptionReportFileItem> findRelevantContent(ComponentInfo componentInfo) {
        List<ExceptionReportFileItem> fileItems = new ArrayList<>();

        Optional<ComponentCreateInfo> componentCreateInfoOptional = componentInfo.componentCreateInfoOptional();
        if (componentCreateInfoOptional.isPresent()) {
            ComponentCreateInfo componentCreateInfo = componentCreateInfoOptional.get();
            File sourceFile = componentCreateInfo.getJavaSource().getFile();
            // The create-location file is included only if no earlier component info already
            // emitted it.
            computeIfFileAbsent(sourceFile, () -> {
                CompilationUnit compilationUnit = componentCreateInfo.getJavaSource().getCompilationUnit();
                // The compilation unit is edited in place before printing, so the report text
                // omits the package line and the removed imports.
                compilationUnit.getPackageDeclaration().ifPresent(compilationUnit::remove);
                removeIrrelevantImports(compilationUnit);
                fileItems.add(new ExceptionReportFileItem(sourceFile, compilationUnit.toString()));
                addedFilePaths.add(sourceFile.getAbsolutePath());
            });
        }

        Optional<ComponentAttachInfo> componentAttachInfo = componentInfo.componentAttachInfoOptional();
        // The attach-location file is skipped when create and attach share a file, and is
        // otherwise still deduplicated by path.
        if (componentAttachInfo.isPresent() && !componentInfo.createAndAttachLocationsAreInSameFile()) {
            File sourceFile = componentAttachInfo.get().getJavaSource().getFile();
            computeIfFileAbsent(sourceFile, () -> {
                CompilationUnit compilationUnit = componentAttachInfo.get().getJavaSource().getCompilationUnit();
                compilationUnit.getPackageDeclaration().ifPresent(compilationUnit::remove);
                removeIrrelevantImports(compilationUnit);
                fileItems.add(new ExceptionReportFileItem(sourceFile, compilationUnit.toString()));
            });
        }
        return fileItems;
    }

    /**
     * Runs the action only for an unseen path and then records the path, so repeated calls for one
     * file run the action once.
     */
    private void computeIfFileAbsent(File file, Runnable runnable) {
        if (!addedFilePaths.contains(file.getAbsolutePath())) {
            runnable.run();
        }
        addedFilePaths.add(file.getAbsolutePath());
    }

    /**
     * Drops each import whose name starts with com.vaadin or org.vaadin: an import of
     * com.vaadin.flow.component.Component is removed, while java.util.List stays.
     */
    private void removeIrrelevantImports(CompilationUnit compilationUnit) {
        compilationUnit.getImports().removeIf(importDeclaration -> {
            if (importDeclaration.getName().toString().startsWith("com.vaadin")
                    || importDeclaration.getName().toString().startsWith("org.vaadin")) {
                return true;
            }
            return false;
        });
    }

    public void addComponentInfo(ComponentInfo componentInfo) {
        this.componentInfoList.add(componentInfo);
    }

    public void addComponentInfo(List<ComponentInfo> componentInfos) {
        this.componentInfoList.addAll(componentInfos);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
