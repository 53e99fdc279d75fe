package com.vaadin.copilot.iconset;

import java.util.List;

/**
 * Information about an icon set.
 */
public class IconSetInfo {
    private String collectionName;
    private String displayName;
    private String className;
    private int order;
    /**
     * Stored as given and never copied here, so later changes to the caller's list show through.
     */
    private List<IconInfo> icons;
    /**
     * Both flags default to false. The detector sets svgSet only for Line Awesome, and vaadinSet
     * only for the Vaadin and Lumo sets.
     */
    private boolean svgSet = false;
    private boolean vaadinSet = false;

    /**
     * Creates a new IconSetInfo with order 0.
     *
     * @param collectionName the icon collection
     * @param displayName    the display name
     * @param className      the class name, fully qualified
     * @param icons          the icons that are part of the set
     */
    public IconSetInfo(String collectionName, String displayName,
                       String className, List<IconInfo> icons) {
        // Order 0 ties with Line Awesome for first place. List.sort is stable, so tied sets keep
        // their insertion order.
        this(collectionName, displayName, className, 0, icons);
    }

    /**
     * Creates a new IconSetInfo.
     *
     * @param collectionName the icon collection
     * @param displayName    the display name
     * @param className      the class name, fully qualified
     * @param order          the display order
     * @param icons          the icons that are part of the set
     */
    public IconSetInfo(String collectionName, String displayName,
                       String className, int order,
                       List<IconInfo> icons) {
        this.collectionName = collectionName;
        this.displayName = displayName;
        this.className = className;
        // The detector sorts ascending by this value, so lower numbers come first and win lookups.
        this.order = order;
        this.icons = icons;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<IconInfo> getIcons() {
        return icons;
    }

    public void setIcons(List<IconInfo> icons) {
        this.icons = icons;
    }

    public boolean isSvgSet() {
        return svgSet;
    }

    public void setSvgSet(boolean svgSet) {
        this.svgSet = svgSet;
    }

    public boolean isVaadinSet() {
        return vaadinSet;
    }

    public void setVaadinSet(boolean vaadinSet) {
        this.vaadinSet = vaadinSet;
    }
}
