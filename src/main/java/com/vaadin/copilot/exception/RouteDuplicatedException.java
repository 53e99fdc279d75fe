package com.vaadin.copilot.exception;

/**
 * Thrown when a new route is asked for where a route or a view file exists already.
 */
public class RouteDuplicatedException extends Exception {

    public RouteDuplicatedException(String route) {
        super("Route already exists: " + route);
    }
}
