/*
 * At route "about", shows one toolbar row holding a title and a contact button. Both texts come
 * from translation keys, and the row has medium Lumo spacing as padding.
 */
package com.example.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

/**
 * Tells what the application is.
 */
@Route("about")
public class AboutView extends VerticalLayout {

    public AboutView() {
        Span title = new Span(getTranslation("about.title"));
        HorizontalLayout toolbar = new HorizontalLayout();
        // CENTER aligns the items on the cross axis, so the title text lines up vertically with
        // the taller button.
        toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        toolbar.getStyle().set("padding", "var(--lumo-space-m)");
        Button contact = new Button(getTranslation("about.contact"));
        toolbar.add(title, contact);
        add(toolbar);
    }
}
