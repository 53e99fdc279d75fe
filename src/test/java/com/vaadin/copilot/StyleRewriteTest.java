/*
 * Sends the style commands with componentId pointing at the first child of LayoutsView, the row of
 * buttons, or at the view itself where asked, and then reads the saved LayoutsView source. The
 * expected statements show the starting state: the row has the Gap.SMALL and Padding.MEDIUM class
 * names and a style chain that sets a border and a gray color. Each test starts from that state,
 * since HostTestBase gives each test a fresh host.
 */
package com.vaadin.copilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.views.LayoutsView;
import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.flow.component.Component;

import org.junit.jupiter.api.Test;

/**
 * set-alignment, set-gap, set-padding, set-styles and set-sizing through {@link Copilot}, on the row of buttons in the
 * sample's LayoutsView.
 */
class StyleRewriteTest extends HostTestBase {

    @Test
    void setAlignmentAddsToTheClassNames() throws Exception {
        send("set-alignment",
                "\"alignItemsClassName\":\"items-center\",\"justifyContentClassName\":\"justify-between\"");
        // New class names go after the existing ones: items-center becomes
        // LumoUtility.AlignItems.CENTER and justify-between becomes JustifyContent.BETWEEN.
        assertTrue(source().contains("buttons.addClassNames(LumoUtility.Gap.SMALL, LumoUtility.Padding.MEDIUM, "
                + "LumoUtility.AlignItems.CENTER, LumoUtility.JustifyContent.BETWEEN);"), source());
    }

    @Test
    void setGapReplacesTheGap() throws Exception {
        send("set-gap", "\"row\":\"gap-y-m\",\"column\":\"gap-x-l\"");
        // Gap.SMALL is dropped and the row and column gaps go after the padding: gap-y-m becomes
        // Gap.Row.MEDIUM and gap-x-l becomes Gap.Column.LARGE.
        assertTrue(source().contains("buttons.addClassNames(LumoUtility.Padding.MEDIUM, LumoUtility.Gap.Row.MEDIUM, "
                + "LumoUtility.Gap.Column.LARGE);"), source());
    }

    @Test
    void clearedGapTurnsSpacingOff() throws Exception {
        // A null all clears every gap class, and the layout's spacing is also turned off.
        send("set-gap", "\"all\":null");
        assertTrue(source().contains("buttons.addClassNames(LumoUtility.Padding.MEDIUM);"), source());
        assertTrue(source().contains("buttons.setSpacing(false);"), source());
    }

    @Test
    void setPaddingReplacesThePadding() throws Exception {
        send("set-padding", "\"all\":\"p-l\"");
        assertTrue(source().contains("buttons.addClassNames(LumoUtility.Gap.SMALL, LumoUtility.Padding.LARGE);"),
                source());
    }

    @Test
    void clearedPaddingOfTheViewTurnsItsPaddingOff() throws Exception {
        // VerticalLayout's constructor turns padding on
        send(true, "set-padding", "\"all\":null");
        // With view set to true, componentId names LayoutsView itself instead of the row of
        // buttons.
        assertTrue(source().contains("setPadding(false);"), source());
    }

    @Test
    void setStylesChangesAndAddsStyles() throws Exception {
        send("set-styles",
                "\"added\":[{\"key\":\"color\",\"value\":\"red\"},{\"key\":\"font-weight\",\"value\":\"bold\"}]");
        // Added styles go onto the existing getStyle chain; color and font-weight become setColor
        // and setFontWeight calls, and red replaces the earlier gray.
        assertTrue(source().contains(
                "buttons.getStyle().set(\"border\", \"1px solid\").setColor(\"red\").setFontWeight(\"bold\");"),
                source());
    }

    @Test
    void removedStyleLeavesTheChain() throws Exception {
        // Removing border drops only its set call and keeps the rest of the chain.
        send("set-styles", "\"added\":[],\"removed\":[{\"key\":\"border\"}]");
        assertTrue(source().contains("buttons.getStyle().setColor(\"gray\");"), source());

        // The chain has no margin, so removing it fails with the prefixed error answer.
        JsonNode answer = send("set-styles", "\"added\":[],\"removed\":[{\"key\":\"margin\"}]");
        assertEquals("copilot-set-styles-response", lastCommand());
        assertEquals("Failed to set styles", answer.get("error").asText());
    }

    @Test
    void setSizingUsesSettersAndStyles() throws Exception {
        send("set-sizing", "\"changes\":{\"width\":\"50%\",\"flexGrow\":\"1\"}");
        assertTrue(source().contains("buttons.setWidth(\"50%\");"), source());
        // width becomes a setter call on the component, while flexGrow is added to the end of the
        // style chain.
        assertTrue(source().contains(".setColor(\"gray\").setFlexGrow(\"1\");"), source());
    }

    @Test
    void sizingSetToNullRemovesTheSetter() throws Exception {
        send("set-sizing", "\"changes\":{\"width\":null}");
        assertEquals("set-sizing-response", lastCommand());
        // A null value removes the setWidth call from the source.
        assertFalse(source().contains("setWidth"), source());
    }

    /** Sends the command for the row of buttons. */
    @Override
    protected JsonNode send(String command, String fields) throws Exception {
        // This override aims every inherited send at the row of buttons, so the tests pass only
        // the command's own fields.
        return send(false, command, fields);
    }

    /** Sends the command for the row of buttons, or for the view itself. */
    private JsonNode send(boolean view, String command, String fields) throws Exception {
        // LayoutsView is found by its type, not by its position among the host's views.
        Component layouts = host.views.stream().filter(LayoutsView.class::isInstance).findFirst().orElseThrow();
        // The comma after componentId expects fields to be non-empty, and every call in this class
        // passes some fields.
        return super.send(command, "\"componentId\":" + ref(view ? layouts : child(layouts, 0)) + "," + fields);
    }

    private String source() throws Exception {
        return view("LayoutsView");
    }
}
