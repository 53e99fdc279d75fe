package com.vaadin.copilot.javarewriter;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.RecordDeclaration;

import java.util.List;

/**
 * Adds the record that holds generated items of selection components such as ComboBox, RadioButtonGroup or ListBox:
 * {@code record LabelValuePair(String label, String value, boolean enabled)} with a constructor for enabled items that
 * takes only the label and the value.
 */
public class LabelValuePairRecordRewriter extends RecordRewriter {

    static final String RECORD_NAME = "LabelValuePair";

    public LabelValuePairRecordRewriter(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    /**
     * Returns the name of the label, value and enabled record, adding the record when it is not there.
     *
     * @return the name of the record
     */
    public String addOrGetLabelValueEnabledRecordName() {
        return addOrGetRecord(RECORD_NAME, List.of(new Component("String", "label"), new Component("String", "value"),
                new Component("boolean", "enabled")));
    }

    @Override
    protected void customize(RecordDeclaration record) {
        String name = record.getNameAsString();
        record.addMember(StaticJavaParser.parseBodyDeclaration(
                "public " + name + "(String label, String value) { this(label, value, true); }"));
    }
}
