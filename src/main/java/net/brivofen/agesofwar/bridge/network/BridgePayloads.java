/*
 * Registers two server-to-client payload types under the channel version "1" and passes each
 * received payload to a static method on a client-side class. Each handler uses enqueueWork to
 * defer delivery to the main thread. The receiver class and method are then looked up by name when
 * the payload arrives, and any reflection failure is logged rather than thrown.
 */
package net.brivofen.agesofwar.bridge.network;

import java.lang.reflect.Method;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BridgePayloads {
    private BridgePayloads() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides present this version string when connecting; changing it makes peers that
        // registered a different value incompatible.
        PayloadRegistrar registrar = event.registrar("1");

        // Each registration binds a TYPE id to its codec and handler, so the client decodes with
        // the same STREAM_CODEC the server used to encode.
        registrar.playToClient(PlayerSummaryPayload.TYPE, PlayerSummaryPayload.STREAM_CODEC, BridgePayloads::handlePlayerSummary);
        registrar.playToClient(ChangelogChunkPayload.TYPE, ChangelogChunkPayload.STREAM_CODEC, BridgePayloads::handleChangelogChunk);
    }

    private static void handlePlayerSummary(PlayerSummaryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient("acceptPlayerSummary", PlayerSummaryPayload.class, payload));
    }

    private static void handleChangelogChunk(ChangelogChunkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient("acceptChangelogChunk", ChangelogChunkPayload.class, payload));
    }

    // Client classes are looked up reflectively so this class stays loadable on dedicated servers.
    private static void invokeClient(String methodName, Class<?> parameterType, Object payload) {
        try {
            Class<?> clientState = Class.forName("net.brivofen.agesofwar.bridge.client.ClientBridgeState");
            // getMethod finds only public methods, so the receiver must be public and take exactly
            // the payload class. Invoking with a null target only works for a static method.
            Method method = clientState.getMethod(methodName, parameterType);
            method.invoke(null, payload);
        } catch (ReflectiveOperationException exception) {
            AgesOfWarBridge.LOGGER.error("Unable to deliver bridge payload to the client", exception);
        }
    }
}
