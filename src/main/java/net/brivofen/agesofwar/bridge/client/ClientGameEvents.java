/*
 * Drives the client side of the bridge from the game event bus. Each post client tick advances
 * RemoteBridgeClient, every twentieth tick refreshes ClientBridgeState from the UBS HUD, and game
 * shutdown closes the remote connection.
 */
package net.brivofen.agesofwar.bridge.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

@EventBusSubscriber(modid = "agesofwar_fancymenu_bridge", value = Dist.CLIENT)
public final class ClientGameEvents {
    private static int tickCounter;

    private ClientGameEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        RemoteBridgeClient.tick();

        // The counter goes back to 0 on reaching 20, so the refresh runs once per 20 ticks, which
        // is about once a second at Minecraft's normal tick rate.
        if (++tickCounter >= 20) {
            tickCounter = 0;
            ClientBridgeState.refreshFromUbsHud();
        }
    }

    @SubscribeEvent
    public static void onGameShuttingDown(GameShuttingDownEvent event) {
        RemoteBridgeClient.shutdown();
    }
}
