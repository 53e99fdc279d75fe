package com.vaadin.copilot.routes;

/**
 * Who may open a route: the access annotation of a Flow view, or the access settings of a Hilla
 * view. Sent to the client as a bean.
 */
public class AccessRequirement {

    /**
     * The kinds of access, after the annotations that express them.
     */
    public enum Type {
        DENY_ALL, ANONYMOUS_ALLOWED, ROLES_ALLOWED, PERMIT_ALL
    }

    private final Type type;
    private final String[] roles;

    /**
     * @param type
     *            the kind of access
     * @param roles
     *            the roles that may open the route, for {@link Type#ROLES_ALLOWED}
     */
    public AccessRequirement(Type type, String... roles) {
        this.type = type;
        this.roles = roles;
    }

    public Type getType() {
        return type;
    }

    public String[] getRoles() {
        return roles;
    }
}
