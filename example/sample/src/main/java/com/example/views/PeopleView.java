/*
 * At route "people", shows a combo box labelled "Person" above a grid; neither gets items or
 * columns here, so both start empty.
 */
package com.example.views;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

/**
 * Shows the people of the application.
 */
@Route("people")
public class PeopleView extends VerticalLayout {

    private final Grid<Object> people = new Grid<>();

    public PeopleView() {
        ComboBox<Object> person = new ComboBox<>("Person");
        add(person, people);
    }
}
