package com.vaadin.copilot.iconset;

/**
 * Information about an icon.
 *
 * @param label the label of the icon
 * @param name the name (and value in some iconsets) of the icon
 * @param iconAttr the icon attribute
 * @param svgSourceUrl the svgSourceUrl
 */
public record IconInfo(
    String label,
    String name,
    String iconAttr,
    String svgSourceUrl) {
}
