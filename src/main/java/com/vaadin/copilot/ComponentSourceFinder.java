package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.vaadin.copilot.javarewriter.ClassSourceStaticAnalyzer;
import com.vaadin.copilot.javarewriter.JavaSource;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.ComponentTracker;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.internal.StateNode;
import com.vaadin.flow.server.VaadinSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Finds the type of a component of a running UI and where in the project sources it was created and attached, using
 * the locations that Flow's {@link ComponentTracker} recorded. The client names a component by its UI id and node id.
 */
public class ComponentSourceFinder {

    private static final String UI_ID = "uiId";
    private static final String NODE_ID = "nodeId";

    private final VaadinSession session;

    /**
     * Creates a finder for components of the UIs of the given session.
     *
     * @param session
     *            the session that holds the UIs
     */
    public ComponentSourceFinder(VaadinSession session) {
        this.session = session;
    }

    /**
     * Finds the type and source locations of the component referenced by the given JSON, without its children.
     *
     * @param component
     *            the component reference, with "uiId" and "nodeId"
     * @return the type and locations of the component
     */
    public ComponentTypeAndSourceLocation findTypeAndSourceLocation(JsonNode component) {
        return findTypeAndSourceLocation(component, false);
    }

    /**
     * Finds the type and source locations of the component referenced by the given JSON.
     *
     * @param component
     *            the component reference, with "uiId" and "nodeId"
     * @param includeChildren
     *            whether the locations of all descendants are included too
     * @return the type and locations of the component
     */
    public ComponentTypeAndSourceLocation findTypeAndSourceLocation(JsonNode component, boolean includeChildren) {
        if (component == null || !component.hasNonNull(UI_ID) || !component.hasNonNull(NODE_ID)) {
            throw new IllegalArgumentException("A component reference needs a uiId and a nodeId: " + component);
        }
        return findTypeAndSourceLocation(component.get(UI_ID).asInt(), component.get(NODE_ID).asInt(),
                includeChildren);
    }

    /**
     * Finds the type and source locations of the given component.
     *
     * @param uiId
     *            the id of the UI
     * @param nodeId
     *            the id of the component's state node in that UI
     * @param includeChildren
     *            whether the locations of all descendants are included too
     * @return the type and locations of the component; its parent is included, with the parent's own parents
     */
    public ComponentTypeAndSourceLocation findTypeAndSourceLocation(int uiId, int nodeId, boolean includeChildren) {
        VaadinSession session = getSession();
        session.lock();
        try {
            Component component = getComponent(uiId, nodeId);
            ComponentTypeAndSourceLocation parent = component.getParent().map(this::createWithParents).orElse(null);
            return create(component, parent, includeChildren);
        } finally {
            session.unlock();
        }
    }

    /**
     * Finds the component of the given node and describes it by its own class source rather than by where it was
     * created: the create location is the declaration of the component class in its source file. Used when the user
     * has drilled down into a custom component and edits its content.
     *
     * @param nodeId
     *            the id of the component's state node
     * @param uiId
     *            the id of the UI
     * @return the type and location of the class source, or empty if the class has no source file in the project
     * @throws IOException
     *             if the source file cannot be read
     */
    public Optional<ComponentTypeAndSourceLocation> analyzeSourceFileAndGetComponentTypeAndSourceLocation(int nodeId,
            int uiId) throws IOException {
        Component component = getComponent(uiId, nodeId);
        Class<? extends Component> type = component.getClass();
        File file = ProjectFileManager.get().getFileForClass(type);
        if (!file.exists()) {
            return Optional.empty();
        }
        KotlinUtil.throwIfKotlin(file);
        JavaSource source = new JavaSource(file, ProjectFileManager.get().readFile(file), true);
        ClassOrInterfaceDeclaration declaration = ClassSourceStaticAnalyzer
                .findRelevantClassDeclaration(source.getCompilationUnit(), type);
        if (declaration == null) {
            return Optional.empty();
        }
        int line = declaration.getName().getBegin().map(position -> position.line).orElse(1);
        ComponentTracker.Location classLocation = new ComponentTracker.Location(type.getName(), file.getName(),
                "<init>", line);
        return Optional.of(new ComponentTypeAndSourceLocation(type, component, classLocation, null,
                Optional.of(classLocation), Optional.empty(), Optional.of(file), null, null, null));
    }

    /**
     * Returns the component of the given state node.
     *
     * @param uiId
     *            the id of the UI
     * @param nodeId
     *            the id of the state node
     * @return the component
     * @throws IllegalArgumentException
     *             if there is no such UI or no component for the node
     */
    public Component getComponent(int uiId, int nodeId) {
        VaadinSession session = getSession();
        session.lock();
        try {
            UI ui = session.getUIById(uiId);
            if (ui == null) {
                throw new IllegalArgumentException("No UI found with id " + uiId);
            }
            StateNode node = ui.getInternals().getStateTree().getNodeById(nodeId);
            if (node == null) {
                throw new IllegalArgumentException("No node found with id " + nodeId + " in UI " + uiId);
            }
            return Element.get(node).getComponent().orElseThrow(
                    () -> new IllegalArgumentException("Node " + nodeId + " in UI " + uiId + " is not a component"));
        } finally {
            session.unlock();
        }
    }

    private VaadinSession getSession() {
        if (session == null) {
            throw new IllegalStateException("No Vaadin session to find components in");
        }
        return session;
    }

    private ComponentTypeAndSourceLocation createWithParents(Component component) {
        ComponentTypeAndSourceLocation parent = component.getParent().map(this::createWithParents).orElse(null);
        return create(component, parent, false);
    }

    private ComponentTypeAndSourceLocation create(Component component, ComponentTypeAndSourceLocation parent,
            boolean includeChildren) {
        ComponentTracker.Location createLocation = ComponentTracker.findCreate(component);
        ComponentTracker.Location attachLocation = ComponentTracker.findAttach(component);
        Optional<ComponentTracker.Location> createLocationInProject = findInProject(createLocation,
                ComponentTracker.findCreateLocations(component));
        Optional<ComponentTracker.Location> attachLocationInProject = findInProject(attachLocation,
                ComponentTracker.findAttachLocations(component));
        Optional<File> javaFile = createLocationInProject.map(ProjectFileManager.get()::getSourceFile);

        ComponentTypeAndSourceLocation typeAndSourceLocation = new ComponentTypeAndSourceLocation(
                component.getClass(), component, createLocation, attachLocation, createLocationInProject,
                attachLocationInProject, javaFile, null, parent, new ArrayList<>());
        if (includeChildren) {
            component.getChildren().forEach(
                    child -> typeAndSourceLocation.children().add(create(child, typeAndSourceLocation, true)));
        }
        return typeAndSourceLocation;
    }

    /**
     * The tracked location if its source file is in the project, otherwise the first location of the recorded stack
     * whose source file is.
     */
    private Optional<ComponentTracker.Location> findInProject(ComponentTracker.Location location,
            ComponentTracker.Location[] locations) {
        Stream<ComponentTracker.Location> candidates = Stream.concat(Stream.ofNullable(location),
                locations == null ? Stream.empty() : Stream.of(locations));
        return candidates.filter(this::isInProject).findFirst();
    }

    private boolean isInProject(ComponentTracker.Location location) {
        // frames of generated code, such as reflection accessors, have no file
        return location.filename() != null && ProjectFileManager.get().getSourceFile(location).exists();
    }
}
