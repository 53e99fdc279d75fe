package com.vaadin.copilot;

import com.vaadin.copilot.example.ExampleHost;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class CopilotTest {

    @Test
    void foundThroughServiceLoaderAndUnknownCommandAnsweredFalse() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertEquals(1, host.plugins.size());
        assertInstanceOf(Copilot.class, host.plugins.get(0));
        assertFalse(host.send("{\"command\":\"copilot-unknown\",\"data\":{\"reqId\":\"1\"}}"));
        assertFalse(host.send("{\"command\":\"other-get-routes\",\"data\":{\"reqId\":\"1\"}}"));
    }
}
