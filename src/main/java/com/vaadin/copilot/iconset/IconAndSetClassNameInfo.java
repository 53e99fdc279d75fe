/*
 * Mutable holder for one icon lookup result: the icon's name, icon attribute and SVG source URL,
 * plus the fully qualified class name of the icon set it came from.
 * IconSetDetector.findBySvgUrlOrIconAttr fills it through the setters and returns it.
 */
package com.vaadin.copilot.iconset;

public class IconAndSetClassNameInfo {
    private String iconSetQualifiedJavaClassName;
    private String iconAttr;
    private String svgSourceUrl;
    private String name;
    /**
     * True when the lookup matched by SVG source URL rather than by icon attribute.
     */
    private boolean svg;

    public String getIconSetQualifiedJavaClassName() {
        return iconSetQualifiedJavaClassName;
    }

    public void setIconSetQualifiedJavaClassName(String iconSetQualifiedJavaClassName) {
        this.iconSetQualifiedJavaClassName = iconSetQualifiedJavaClassName;
    }

    public String getSvgSourceUrl() {
        return svgSourceUrl;
    }

    public void setSvgSourceUrl(String svgSourceUrl) {
        this.svgSourceUrl = svgSourceUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSvg() {
        return svg;
    }

    public void setSvg(boolean svg) {
        this.svg = svg;
    }

    public String getIconAttr() {
        return iconAttr;
    }

    public void setIconAttr(String iconAttr) {
        this.iconAttr = iconAttr;
    }
}
