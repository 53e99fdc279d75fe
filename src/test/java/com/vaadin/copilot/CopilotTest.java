/*
 * Checks that the example host loads exactly one plug-in, Copilot, and that send returns false for
 * commands Copilot does not handle: an unknown copilot- command, a command with another prefix and
 * a message with no data at all.
 */
package com.vaadin.copilot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class CopilotTest extends HostTestBase {

    @Test
    void foundThroughServiceLoaderAndUnknownCommandAnsweredFalse() throws Exception {
        assertEquals(1, host.plugins.size());
        assertInstanceOf(Copilot.class, host.plugins.get(0));
        assertFalse(host.send("{\"command\":\"copilot-unknown\",\"data\":{\"reqId\":\"1\"}}"));
        assertFalse(host.send("{\"command\":\"other-get-routes\",\"data\":{\"reqId\":\"1\"}}"));
        assertFalse(host.send("{\"command\":\"other-plugin-ping\"}"));
    }
}
