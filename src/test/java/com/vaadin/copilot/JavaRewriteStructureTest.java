/*
 * Checks the structural rewrite commands against AboutView and HelloView. Each test sends one
 * command through HostTestBase, then reads the saved view source and looks for the statements the
 * rewrite should have produced. The toolbar field can use the host in its initializer because the
 * HostTestBase constructor has already started the host by then. Where a command is refused, the
 * test also compares the sources with their earlier text to show nothing was written.
 */
package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.vaadin.flow.component.Component;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rewrite commands that add, remove and move components through {@link Copilot}, on the example host's
 * sample views.
 */
class JavaRewriteStructureTest extends HostTestBase {

    /**
     * The first child of the second sample view holds title and contact in that order, as the
     * duplicate and drag tests expect.
     */
    private final Component toolbar = child(host.views.get(1), 0);

    @Test
    void addTemplateAppendsTheComponentInsideTheReference() throws Exception {
        // The variable name is built from the text and the tag, so text Added with tag Button
        // gives addedButton.
        JsonNode answer = send("add-template", "\"template\":[{\"tag\":\"Button\",\"props\":{\"text\":\"Added\"}}],"
                + "\"where\":\"append\",\"refNode\":" + ref(toolbar) + ",\"javaFieldsForLeafComponents\":false");
        assertEquals("add-template-response", lastCommand(), answer.toString());
        assertEquals("r1", answer.get("reqId").asText());
        String about = view("AboutView");
        assertTrue(about.contains("Button addedButton = new Button(\"Added\");"), about);
        assertTrue(about.contains("toolbar.add(addedButton);"), about);
    }

    @Test
    void deleteComponentsRemovesTheComponentAndItsChildren() throws Exception {
        send("delete-components", "\"components\":[" + ref(toolbar) + "]");
        assertEquals("delete-components-response", lastCommand());
        String about = view("AboutView");
        // Removing the toolbar also removes its children, so none of the three names may remain
        // anywhere in the file.
        assertFalse(about.contains("toolbar") || about.contains("title") || about.contains("contact"), about);
    }

    @Test
    void duplicateComponentsCopiesWithFreshNames() throws Exception {
        send("duplicate-components", "\"components\":[" + ref(toolbar) + "]");
        assertEquals("duplicate-components-response", lastCommand());
        String about = view("AboutView");
        // Each copy takes its original's name with 2 appended, and the copied toolbar goes right
        // after the original in the same add call.
        assertTrue(about.contains("toolbar2.add(title2, contact2);"), about);
        assertTrue(about.contains("add(toolbar, toolbar2);"), about);
    }

    @Test
    void dragAndDropMovesTheComponentBeforeAnother() throws Exception {
        // Dragging the second child before the first swaps them in the add call, so
        // toolbar.add(title, contact) becomes toolbar.add(contact, title).
        send("drag-and-drop", "\"where\":\"before\",\"dragged\":" + ref(child(toolbar, 1)) + ",\"container\":"
                + ref(toolbar) + ",\"insertBefore\":" + ref(child(toolbar, 0)));
        assertEquals("drag-and-drop-response", lastCommand());
        assertTrue(view("AboutView").contains("toolbar.add(contact, title);"));
    }

    @Test
    void dragAndDropBetweenFilesIsRefused() throws Exception {
        String hello = view("HelloView");
        String about = view("AboutView");
        // The dragged component is in HelloView while the container is in AboutView, so the move
        // would span two files.
        JsonNode answer = send("drag-and-drop", "\"where\":\"append\",\"dragged\":"
                + ref(child(host.views.get(0), 0)) + ",\"container\":" + ref(toolbar));
        assertEquals("copilot-drag-and-drop-response", lastCommand());
        assertEquals("Failed to drop component", answer.get("error").asText());
        assertTrue(answer.get("errorMessage").asText().startsWith("Cannot move a component in one file"));
        // Both files still match the text they had before the command, which shows the refused
        // drop touched neither.
        assertEquals(hello, view("HelloView"));
        assertEquals(about, view("AboutView"));
    }

    @Test
    void wrapWithMovesTheComponentsIntoTheWrapper() throws Exception {
        Component hello = host.views.get(0);
        // The first two children are wrapped together, and greeting, which is not wrapped, stays
        // in the view's add call after the new layout.
        send("wrap-with", "\"components\":[" + ref(child(hello, 0)) + "," + ref(child(hello, 1))
                + "],\"wrapperComponent\":{\"tag\":\"HorizontalLayout\"}");
        assertEquals("wrap-with-response", lastCommand());
        String source = view("HelloView");
        assertTrue(source.contains("HorizontalLayout horizontalLayout = new HorizontalLayout();"), source);
        assertTrue(source.contains("horizontalLayout.add(name);") && source.contains("horizontalLayout.add(sayHello);"),
                source);
        assertTrue(source.contains("add(horizontalLayout, greeting);"), source);
    }

    @Test
    void wrapWithWithoutWrapperGetsTheErrorAnswer() throws Exception {
        Component hello = host.views.get(0);
        JsonNode answer = send("wrap-with",
                "\"components\":[" + ref(child(hello, 0)) + "," + ref(child(hello, 1)) + "]");
        assertEquals("copilot-wrap-with-response", lastCommand());
        // Without wrapperComponent the command fails with an error key but a null errorMessage,
        // unlike the refused drop, which carries a message.
        assertTrue(answer.has("error") && answer.get("errorMessage").isNull(), answer.toString());
    }

    @Test
    void extractComponentWritesACompositeClassAndNamesItsLine() throws Exception {
        // The toolbar is extracted into a generated class named MyComponent, declared as the first
        // member of AboutView.
        JsonNode answer = send("extract-component", "\"component\":" + ref(toolbar));
        assertEquals("extract-component-response", lastCommand(), answer.toString());
        assertEquals("MyComponent", answer.get("generatedClassName").asText());
        assertEquals("AboutView.java", answer.get("fileName").asText());
        String about = view("AboutView");
        // lineNumber counts from one, so one is taken off before indexing the split source.
        assertTrue(about.split("\n")[answer.get("lineNumber").asInt() - 1].contains("class MyComponent"), about);
        ClassOrInterfaceDeclaration extracted = StaticJavaParser.parse(about).getClassByName("AboutView")
                .orElseThrow().getMembers().get(0).asClassOrInterfaceDeclaration();
        // The generated class wraps the toolbar's layout type through Composite.
        assertEquals("Composite<HorizontalLayout>", extracted.getExtendedTypes(0).toString());
        assertTrue(extracted.toString().contains("toolbar.add(contact);"), about);
        assertTrue(about.contains("add(myComponent);"), about);
    }

    @Test
    void extractedComponentIsCreatedAfterWhatItTakesAndBeforeItIsAdded() throws Exception {
        // The button of HelloView is extracted, and the generated constructor takes name and
        // greeting as parameters.
        send("extract-component", "\"component\":" + ref(child(host.views.get(0), 1)));
        String hello = view("HelloView");
        assertTrue(hello.contains("public MyComponent(TextField name, Span greeting)"), hello);
        int created = hello.indexOf("MyComponent myComponent = new MyComponent(name, greeting);");
        // The new instance must be created after greeting is declared, because greeting is passed
        // in, and before the add call, where it now sits between name and greeting.
        assertTrue(hello.indexOf("Span greeting = new Span();") < created && created < hello.indexOf(
                "add(name, myComponent, greeting);"), hello);
    }
}
