package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.exception.UnsupportedSourceLanguageException;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.copilot.rewriter.AddTemplateOptions;
import com.vaadin.copilot.rewriter.AlignmentValues;
import com.vaadin.copilot.rewriter.Code;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.rewriter.CopilotComponent;
import com.vaadin.copilot.rewriter.ReplaceResult;
import com.vaadin.copilot.rewriter.SourceLanguage;
import com.vaadin.copilot.rewriter.Where;
import com.vaadin.flow.component.Component;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Edits Kotlin views. Each edit resolves the selected component via {@link KotlinComponentResolver}, then routes to
 * {@link KotlinRewriter}.
 */
public final class KotlinEditor {

    private final KotlinComponentResolver resolver;

    public KotlinEditor(KotlinFileSourceProvider sources,
            Function<Component, List<ComponentTypeAndSourceLocation>> siblings) {
        resolver = new KotlinComponentResolver(sources, siblings);
    }

    /**
     * True for a selected location this editor handles -- a Kotlin source file.
     */
    public static boolean handles(ComponentTypeAndSourceLocation location) {
        // Empty when the location has no file or its language is unknown, so only a file that maps
        // to KOTLIN returns true.
        return location.javaFile().flatMap(SourceLanguage::forFile).filter(SourceLanguage.KOTLIN::equals).isPresent();
    }

    /** Sets a property through its setter call; returns the name the variable was renamed to, if any. */
    public String setProperty(ComponentTypeAndSourceLocation location, String propertyName, Object propertyValue)
            throws IOException {
        // Resolution fails here, before any rewrite is attempted, when the location cannot be
        // matched to a Kotlin component.
        KotlinComponentInfo component = resolver.resolveOrThrow(location);
        // The setter name depends on both the property and the resolved component type, so the
        // same property can map to different calls on different types.
        String functionName = JavaRewriterUtil.getSetterName(propertyName, component.type(), true);
        // A fresh rewriter per call keeps no state between edits; composing edits relies on the
        // shared sources behind the resolver.
        ReplaceResult result = new KotlinRewriter().replaceFunctionCall(component, functionName, propertyValue);
        // Callers use this to follow the component when the rewrite renamed its variable.
        return result.variableRenamedTo();
    }

    /**
     * Reads the property's current source value.
     */
    public Object readProperty(ComponentTypeAndSourceLocation location, String propertyName) throws IOException {
        return new KotlinRewriter().getPropertyValue(resolver.resolveOrThrow(location), propertyName);
    }

    /** Sets each style key/value. */
    public void setStyles(ComponentTypeAndSourceLocation location, Map<String, String> styles) throws IOException {
        new KotlinRewriter().setStyles(resolver.resolveOrThrow(location), styles);
    }

    /** Sets the gap. */
    public void setGap(ComponentTypeAndSourceLocation location, String gap, String gapX, String gapY)
            throws IOException {
        new KotlinRewriter().setGap(resolver.resolveOrThrow(location), gap, gapX, gapY);
    }

    /** Sets the padding. */
    public void setPadding(ComponentTypeAndSourceLocation location, String padding, String paddingTop,
            String paddingRight, String paddingBottom, String paddingLeft) throws IOException {
        new KotlinRewriter().setPadding(resolver.resolveOrThrow(location), padding, paddingTop, paddingRight,
                paddingBottom, paddingLeft);
    }

    /** Sets the alignment as given. */
    public void setAlignment(ComponentTypeAndSourceLocation location,
            AlignmentValues alignmentValues) throws IOException {
        new KotlinRewriter().setAlignment(resolver.resolveOrThrow(location), alignmentValues);
    }

    /** Sets the sizing attributes. */
    public void setSizing(ComponentTypeAndSourceLocation location, Map<String, String> sizeValues) throws IOException {
        new KotlinRewriter().setSizing(resolver.resolveOrThrow(location), sizeValues);
    }

    /** Adds a call with one raw source code argument. */
    public void addCall(ComponentTypeAndSourceLocation location, String functionName, String value) throws IOException {
        // The value goes in as one Code argument, so it reaches the rewriter as source text rather
        // than as a value to convert.
        new KotlinRewriter().addCall(resolver.resolveOrThrow(location), functionName, new Object[]{new Code(value)});
    }

    /** Adds the selected template relative to the selected component, at the given position. */
    public void addComponentUsingTemplate(ComponentTypeAndSourceLocation location, Where where,
            List<CopilotComponent> template, AddTemplateOptions options) throws IOException {
        new KotlinRewriter().addComponentUsingTemplate(resolver.resolveOrThrow(location), where, template, options);
    }

    /** The exception for an operation this editor does not handle, naming what was attempted. */
    public static UnsupportedSourceLanguageException decline(String capability) {
        // Returned, not thrown; the caller decides where to throw it.
        return new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN, capability);
    }
}
