package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds the record that holds generated item data for a Grid or TreeGrid, with one component per item property:
 * {@code int} for integer values, {@code String} for all others. The {@code children} property of tree items is not a
 * component, as the children are generated from the parent.
 */
public class DataEntityRecordRewriter extends RecordRewriter {

    public DataEntityRecordRewriter(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    /**
     * Returns the name of the record for items shaped like the given one, adding the record when it is not there.
     *
     * @param item       an item, property name to value
     * @param recordName the preferred record name
     * @return the name of the record
     */
    public String addOrGetDataEntityRecordName(Map<String, Object> item, String recordName) {
        List<Component> components = new ArrayList<>();
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("children")) {
                continue;
            }
            String type = entry.getValue() instanceof Integer ? "int" : "String";
            components.add(new Component(type, entry.getKey()));
        }
        return addOrGetRecord(recordName, components);
    }
}
