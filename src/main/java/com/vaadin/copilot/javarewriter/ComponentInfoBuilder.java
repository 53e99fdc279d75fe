package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.vaadin.copilot.customcomponent.CustomComponent;

import java.util.Optional;

/**
 * Collects the parts of a {@link ComponentInfo}. {@link #build()} may be called more than once, e.g. to look up the
 * attach location with the create info gathered so far.
 */
public class ComponentInfoBuilder {

    private Class<?> type;
    private CustomComponent customComponentInfo;
    private ConstructorDeclaration routeConstructor;
    private ComponentCreateInfo componentCreateInfo;
    private ComponentAttachInfo componentAttachInfo;
    private boolean isReturnValue;
    private boolean classSource;
    private boolean isAnonymousComponent;
    private boolean createdInLoop;
    private boolean createAndAttachLocationsAreInSameFile;
    private boolean containerComposite;

    public ComponentInfoBuilder type(Class<?> type) {
        this.type = type;
        return this;
    }

    public ComponentInfoBuilder customComponentInfo(CustomComponent customComponentInfo) {
        this.customComponentInfo = customComponentInfo;
        return this;
    }

    public ComponentInfoBuilder routeConstructor(ConstructorDeclaration routeConstructor) {
        this.routeConstructor = routeConstructor;
        return this;
    }

    public ComponentInfoBuilder componentCreateInfo(ComponentCreateInfo componentCreateInfo) {
        this.componentCreateInfo = componentCreateInfo;
        return this;
    }

    public ComponentInfoBuilder componentAttachInfo(ComponentAttachInfo componentAttachInfo) {
        this.componentAttachInfo = componentAttachInfo;
        return this;
    }

    public ComponentInfoBuilder isReturnValue(boolean isReturnValue) {
        this.isReturnValue = isReturnValue;
        return this;
    }

    public ComponentInfoBuilder classSource(boolean classSource) {
        this.classSource = classSource;
        return this;
    }

    public ComponentInfoBuilder isAnonymousComponent(boolean isAnonymousComponent) {
        this.isAnonymousComponent = isAnonymousComponent;
        return this;
    }

    public ComponentInfoBuilder createdInLoop(boolean createdInLoop) {
        this.createdInLoop = createdInLoop;
        return this;
    }

    public ComponentInfoBuilder createAndAttachLocationsAreInSameFile(boolean createAndAttachLocationsAreInSameFile) {
        this.createAndAttachLocationsAreInSameFile = createAndAttachLocationsAreInSameFile;
        return this;
    }

    public ComponentInfoBuilder containerComposite(boolean containerComposite) {
        this.containerComposite = containerComposite;
        return this;
    }

    /** The attach info set so far. */
    public Optional<ComponentAttachInfo> getComponentAttachInfoOptional() {
        return Optional.ofNullable(componentAttachInfo);
    }

    /**
     * The create info set so far.
     *
     * @throws IllegalStateException if no create info has been set
     */
    public ComponentCreateInfo getCreateInfoOrThrow() {
        if (componentCreateInfo == null) {
            throw new IllegalStateException("The create info must be set before it is used");
        }
        return componentCreateInfo;
    }

    /** Whether the component is the class of the source itself. */
    public boolean isClassSource() {
        return classSource;
    }

    /** A component info of the parts set so far. */
    public ComponentInfo build() {
        return new ComponentInfo(type, customComponentInfo, routeConstructor, Optional.ofNullable(componentCreateInfo),
                Optional.ofNullable(componentAttachInfo), isReturnValue, classSource, isAnonymousComponent,
                createdInLoop, createAndAttachLocationsAreInSameFile, containerComposite);
    }
}
