package com.vaadin.copilot.rewriter;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.internal.ComponentTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A component of the running UI together with where it was created and attached.
 * <p>
 * {@code createLocation} and {@code attachLocation} are the raw locations that the component tracker recorded (they
 * can point into library code, e.g. a data provider); the {@code ...InProject} locations are the first ones that lie in
 * the project sources, and {@code javaFile} is the project source file of the create location. {@code parent} and
 * {@code children} link the locations of the component tree; equality is therefore not recursive but compares the
 * component instance, its type and its locations.
 *
 * @param type                    the component class
 * @param component               the component instance, or null when the location was found by static analysis
 * @param createLocation          the raw create location, may be null
 * @param attachLocation          the raw attach location, may be null
 * @param createLocationInProject the create location in the project sources
 * @param attachLocationInProject the attach location in the project sources
 * @param javaFile                the project source file of the create location
 * @param inheritanceChain        the component type followed by its superclasses up to {@link Component}, e.g.
 *                                MyGrid, Grid, Component; used to match the creation expression of a subclass
 * @param parent                  the location info of the parent component, or null
 * @param children                the location info of the children, empty unless requested; mutable, so that it can
 *                                be filled after construction
 */
public record ComponentTypeAndSourceLocation(Class<? extends Component> type, Component component,
        ComponentTracker.Location createLocation, ComponentTracker.Location attachLocation,
        Optional<ComponentTracker.Location> createLocationInProject,
        Optional<ComponentTracker.Location> attachLocationInProject, Optional<File> javaFile,
        List<Class<?>> inheritanceChain, ComponentTypeAndSourceLocation parent,
        List<ComponentTypeAndSourceLocation> children) {

    public ComponentTypeAndSourceLocation {
        javaFile = javaFile == null ? Optional.empty() : javaFile;
        createLocationInProject = createLocationInProject == null ? Optional.empty() : createLocationInProject;
        attachLocationInProject = attachLocationInProject == null ? Optional.empty() : attachLocationInProject;
        inheritanceChain = inheritanceChain == null ? inheritanceChainOf(type) : inheritanceChain;
        children = children == null ? new ArrayList<>() : children;
    }

    /**
     * The create location in the project sources.
     *
     * @throws IllegalStateException if the component was not created in the project sources
     */
    public ComponentTracker.Location getCreateLocationOrThrow() {
        return createLocationInProject.orElseThrow(() -> new IllegalStateException(
                "No create location in the project found for " + type.getName()));
    }

    /**
     * The attach location in the project sources.
     *
     * @throws IllegalStateException if the component was not attached in the project sources
     */
    public ComponentTracker.Location getAttachLocationOrThrow() {
        return attachLocationInProject.orElseThrow(() -> new IllegalStateException(
                "No attach location in the project found for " + type.getName()));
    }

    /**
     * The given type followed by its superclasses, up to and including {@link Component}.
     */
    public static List<Class<?>> inheritanceChainOf(Class<?> type) {
        List<Class<?>> chain = new ArrayList<>();
        Class<?> clazz = type;
        while (clazz != null && clazz != Object.class) {
            chain.add(clazz);
            if (clazz == Component.class) {
                break;
            }
            clazz = clazz.getSuperclass();
        }
        return chain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComponentTypeAndSourceLocation other)) {
            return false;
        }
        return component == other.component && Objects.equals(type, other.type)
                && Objects.equals(createLocation, other.createLocation)
                && Objects.equals(attachLocation, other.attachLocation)
                && Objects.equals(createLocationInProject, other.createLocationInProject)
                && Objects.equals(attachLocationInProject, other.attachLocationInProject);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(component), type, createLocation, attachLocation);
    }

    @Override
    public String toString() {
        return "ComponentTypeAndSourceLocation[type=" + (type == null ? null : type.getName()) + ", javaFile="
                + javaFile.orElse(null) + ", createLocation=" + createLocationInProject.orElse(createLocation)
                + ", attachLocation=" + attachLocationInProject.orElse(attachLocation) + ", children="
                + children.size() + "]";
    }
}
