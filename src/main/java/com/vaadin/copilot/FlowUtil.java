/*
 * Finds the Java source files behind the components currently shown in one UI. It locks the
 * current VaadinSession, collects every component of the UI recursively, and takes the create and
 * attach source locations that ComponentTracker recorded for each component. Those locations are
 * then resolved to files, keeping at most one location per class and only files that exist.
 */
package com.vaadin.copilot;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.ComponentTracker;
import com.vaadin.flow.component.internal.ComponentTracker.Location;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.startup.ApplicationConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods related to Flow application
 */
public class FlowUtil {

    /**
     * The UI id must belong to the current session. The lock is released in finally even if a
     * lookup throws.
     */
    public static Map<Location, File> findActiveJavaFiles(int uiId) {
        VaadinSession session = VaadinSession.getCurrent();
        try {
            session.lock();
            UI ui = session.getUIById(uiId);
            Set<Location> allComponents = getAllComponentLocations(ui);

            ApplicationConfiguration applicationConfiguration = ApplicationConfiguration.get(
                session.getService().getContext()
            );

            Set<String> processedClasses = new HashSet<>();
            LinkedHashMap<Location, File> locations = new LinkedHashMap<>();
            for (Location location : allComponents) {
                // Components often share a class, so after the first location of a class resolves
                // to an existing file, later locations of that class are skipped. Because the set
                // is a HashSet, which location wins is not fixed.
                if (processedClasses.contains(location.className())) {
                    continue;
                }

                File javaFile = location.findJavaFile(
                    applicationConfiguration
                );
                // Locations whose file does not exist are dropped without marking the class, so
                // another location of the same class can still match.
                if (javaFile.exists()) {
                    processedClasses.add(location.className());
                    locations.put(location, javaFile);
                }
            }
            return locations;
        } finally {
            session.unlock();
        }

    }

    private static Set<Location> getAllComponentLocations(UI ui) {
        List<Component> componentList = new ArrayList<>();
        addComponents(ui, componentList);

        Set<Location> locations = new HashSet<>();

        for (Component component : componentList) {
            Location create = ComponentTracker.findCreate(component);
            Location attach = ComponentTracker.findAttach(component);
            // Only components with both a create and an attach location contribute, and both of
            // their locations are added.
            if (create != null && attach != null) {
                locations.add(create);
                locations.add(attach);
            }
        }

        return locations;
    }

    private static void addComponents(
        Component component,
        List<Component> componentList
    ) {
        // The parent is added before its children, so the list is a depth-first pre-order walk
        // that includes the UI itself.
        componentList.add(component);
        component.getChildren()
            .forEach(c -> addComponents(c, componentList));
    }

}
