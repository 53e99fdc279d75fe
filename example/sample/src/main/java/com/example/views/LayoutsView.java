/*
 * At route "layouts", shows one full-width row with Save and Cancel buttons, spaced and padded by
 * Lumo utility classes and drawn with a border.
 */
package com.example.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.theme.lumo.LumoUtility;

/**
 * A row of buttons laid out with Lumo utility classes, a size and styles.
 */
@Route("layouts")
public class LayoutsView extends VerticalLayout {

    public LayoutsView() {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.addClassNames(LumoUtility.Gap.SMALL, LumoUtility.Padding.MEDIUM);
        buttons.setWidth("100%");
        // set returns the same Style, so setColor makes the row's text color gray, and a border
        // with no color of its own takes that color in CSS.
        buttons.getStyle().set("border", "1px solid").setColor("gray");
        buttons.add(new Button("Save"), new Button("Cancel"));
        add(buttons);
    }
}
