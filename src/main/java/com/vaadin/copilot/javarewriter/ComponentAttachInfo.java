package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.stmt.BlockStmt;

/**
 * Where a component is attached in a Java source: the attach call, the block it is in and the name by which the
 * component is referred to there. When creation and attachment are in the same file, the field and local variable
 * details are those of the create side.
 */
public class ComponentAttachInfo extends ComponentSourceInfo {

    private AttachExpression attachCall;
    private BlockStmt componentAttachScope;

    public ComponentAttachInfo(JavaSource javaSource) {
        super(javaSource);
    }

    /** The expression that attaches the component. */
    public AttachExpression getAttachCall() {
        return attachCall;
    }

    public void setAttachCall(AttachExpression attachCall) {
        this.attachCall = attachCall;
    }

    /** The block that contains the attach call, may be null. */
    public BlockStmt getComponentAttachScope() {
        return componentAttachScope;
    }

    public void setComponentAttachScope(BlockStmt componentAttachScope) {
        this.componentAttachScope = componentAttachScope;
    }
}
