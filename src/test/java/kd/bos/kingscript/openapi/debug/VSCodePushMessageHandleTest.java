/*
 * Checks the debug relay route, which forwards a debugger event to the VS Code session encoded in
 * its debugId and silently drops anything it cannot route.
 */
package kd.bos.kingscript.openapi.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostServer;
import host.HostTestSupport;
import host.Store;
import org.junit.jupiter.api.Test;

class VSCodePushMessageHandleTest extends HostTestSupport {

    @Test
    void aDebugMessageIsRelayedUnchangedToTheVsCodeSessionOfItsId() throws Exception {
        // The debugId "vscode-vs1" addresses session vs1: the relay strips the "vscode-" prefix to
        // find the target.
        String message = "{\"debugId\":\"vscode-vs1\",\"event\":\"stopped\"}";
        HostServer.dispatch("/debug/message", message, null);

        // The body is forwarded as the exact string received, not parsed and re-serialised.
        assertEquals(message, Store.get().getSent().get(0).getContent());
        assertEquals("vs1", Store.get().getSent().get(0).getTarget());
    }

    @Test
    void blankMessagesAndOtherDebugIdsAreDropped() throws Exception {
        // A blank body is dropped without an error.
        HostServer.dispatch("/debug/message", " ", null);
        // A debugId without the "vscode-" prefix is not routed to anyone.
        HostServer.dispatch("/debug/message", "{\"debugId\":\"web-vs1\"}", null);

        assertTrue(Store.get().getSent().isEmpty());
    }
}
