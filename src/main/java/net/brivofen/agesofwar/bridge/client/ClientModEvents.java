/*
 * Registers the bridge's FancyMenu placeholders during client setup. The setup event hands the
 * work to enqueueWork, which runs it on the main thread after the parallel mod setup. Each of the
 * twelve placeholders wraps a ClientBridgeState supplier: eight cover UBS banking values and four
 * cover remote bridge status and the changelog.
 */
package net.brivofen.agesofwar.bridge.client;

import de.keksuccino.fancymenu.customization.placeholder.PlaceholderRegistry;

import java.util.function.Supplier;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "agesofwar_fancymenu_bridge", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    /**
     * Set only after every register call has returned. If one call throws, the flag stays false,
     * so a later call retries and skips the ids that already registered.
     */
    private static boolean registered;

    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Mod-bus setup handlers may run off the main thread, so registration is deferred through
        // enqueueWork instead of running here.
        event.enqueueWork(ClientModEvents::registerPlaceholders);
    }

    /**
     * Registers the bridge placeholders with FancyMenu, at most once.
     */
    private static synchronized void registerPlaceholders() {
        if (registered) {
            return;
        }

        register("aow_ubs_player_name", "UBS Player Name", ClientBridgeState::playerName);
        register("aow_ubs_primary_balance", "UBS Primary Balance", ClientBridgeState::primaryBalance);
        register("aow_ubs_total_balance", "UBS Total Balance", ClientBridgeState::totalBalance);
        register("aow_ubs_account_count", "UBS Account Count", ClientBridgeState::accountCount);
        register("aow_ubs_account_type", "UBS Primary Account Type", ClientBridgeState::accountType);
        register("aow_ubs_bank_name", "UBS Primary Bank", ClientBridgeState::bankName);
        register("aow_ubs_bank_status", "UBS Bank Status", ClientBridgeState::bankStatus);
        register("aow_ubs_sync_status", "UBS Sync Status", ClientBridgeState::syncStatus);

        register("aow_bridge_connection_status", "Remote Bridge Connection", ClientBridgeState::remoteStatus);
        register("aow_bridge_pairing_code", "Remote Bridge Pairing Code", ClientBridgeState::pairingCode);
        register("aow_bridge_last_sync", "Remote Bridge Last Sync", ClientBridgeState::lastSync);
        register("aow_changelog", "Live Release Changelog", ClientBridgeState::changelog);

        registered = true;
        AgesOfWarBridge.LOGGER.info("Registered Ages of War UBS placeholders with FancyMenu");
    }

    /**
     * The id is the key FancyMenu looks the placeholder up by, and name is its display label. An
     * id already in the registry is left in place instead of being replaced.
     */
    private static void register(String id, String name, Supplier<String> value) {
        if (PlaceholderRegistry.getPlaceholder(id) == null) {
            PlaceholderRegistry.register(new BridgePlaceholder(id, name, value));
        }
    }
}
