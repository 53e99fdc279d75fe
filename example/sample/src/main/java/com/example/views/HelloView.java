/*
 * At the root route, shows a name field, a button and a greeting that starts empty; each click
 * replaces the greeting's text.
 */
package com.example.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.Route;

/**
 * Greets the user by name.
 */
@Route("")
public class HelloView extends VerticalLayout {

    public HelloView() {
        TextField name = new TextField("Your name");
        Button sayHello = new Button("Say hello");
        Span greeting = new Span();
        // The field is read at click time, so an empty field gives "Hello " with a trailing space.
        sayHello.addClickListener(e -> greeting.setText("Hello " + name.getValue()));
        add(name, sayHello, greeting);
    }
}
