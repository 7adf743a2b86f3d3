/*
 * Feeds changelog chunks into the static client state and checks that a batch is joined by index
 * once complete, and that a batch whose chunks disagree on the total, or whose index is out of
 * range, leaves the earlier changelog in place.
 */
package net.brivofen.agesofwar.bridge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.brivofen.agesofwar.bridge.network.ChangelogChunkPayload;

import org.junit.jupiter.api.Test;

class ClientBridgeStateTest {
    @Test
    void changelogChunksJoinInIndexOrderAndAnInconsistentBatchIsDropped() {
        // A fresh word each run, as the changelog a previous run saved is loaded again.
        String expected = "# Hello " + UUID.randomUUID();
        // The second chunk arrives first. "# Hello" is seven characters long, so substring(7) is
        // the space and the random id.
        ClientBridgeState.acceptChangelogChunk(new ChangelogChunkPayload("first", 1, 2, expected.substring(7)));
        ClientBridgeState.acceptChangelogChunk(new ChangelogChunkPayload("first", 0, 2, "# Hello"));
        assertEquals(expected, ClientBridgeState.changelog());

        ClientBridgeState.acceptChangelogChunk(new ChangelogChunkPayload("second", 0, 2, "# Lost"));
        // Index 1 now claims a total of 3 while the batch started with 2, so the batch is expected
        // to be dropped, and a later chunk with the right total cannot complete it.
        ClientBridgeState.acceptChangelogChunk(new ChangelogChunkPayload("second", 1, 3, " part"));
        ClientBridgeState.acceptChangelogChunk(new ChangelogChunkPayload("second", 1, 2, " part"));
        // Index 2 is outside a total of 2 and must not replace the changelog either.
        ClientBridgeState.acceptChangelogChunk(new ChangelogChunkPayload("third", 2, 2, "# Out of range"));
        assertEquals(expected, ClientBridgeState.changelog());
    }
}
