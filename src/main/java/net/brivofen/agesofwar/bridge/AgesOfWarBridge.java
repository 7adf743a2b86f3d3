/*
 * Server-side entry point that connects the server lifecycle to three long-lived services: player
 * summaries, the CurseForge changelog feed and the remote bridge server. When the server starts,
 * the changelog is refreshed and then the remote bridge starts with both other services. When it
 * stops, the bridge stops and the summaries are cleared. Each tick drives the bridge, and every
 * 100th tick pushes summaries to all players. Logins get a summary and the held changelog at once.
 * The operator-only /aowbridge command tree exposes refresh, remote status, pairing approval and
 * device revocation.
 */
package net.brivofen.agesofwar.bridge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.brivofen.agesofwar.bridge.network.BridgePayloads;
import net.brivofen.agesofwar.bridge.server.CurseForgeChangelogService;
import net.brivofen.agesofwar.bridge.server.PlayerSummaryService;
import net.brivofen.agesofwar.bridge.server.remote.RemoteBridgeServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** Server/common half of Ages of War's authority bridge. */
@Mod(AgesOfWarBridge.MOD_ID)
public final class AgesOfWarBridge {
    public static final String MOD_ID = "agesofwar_fancymenu_bridge";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * These three services are created once per mod instance and reused across server starts in
     * the same process, so each must accept start/stop or clear cycles.
     */
    private final PlayerSummaryService playerSummaries = new PlayerSummaryService();
    private final CurseForgeChangelogService changelogs = new CurseForgeChangelogService();
    private final RemoteBridgeServer remoteBridge = new RemoteBridgeServer();
    /**
     * Counts server ticks since the last full summary sync; it is reset to zero after every sync
     * and on server stop.
     */
    private int syncTicks;

    public AgesOfWarBridge(IEventBus modEventBus, ModContainer ignoredContainer) {
        // Payload types are registered on the mod bus, while the @SubscribeEvent methods below
        // need the game bus, so this instance is registered there separately.
        modEventBus.addListener(BridgePayloads::register);
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // The changelog is refreshed before the bridge starts, so the bridge is handed a changelog
        // service that has already been asked to load.
        changelogs.refreshIfNeeded(event.getServer());
        remoteBridge.start(event.getServer(), playerSummaries, changelogs);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The bridge is stopped before summaries are cleared, and the tick counter is reset, so a
        // later server start in the same process begins a fresh 100-tick count.
        remoteBridge.stop();
        playerSummaries.clear();
        syncTicks = 0;
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The joining player gets their summary and the currently held changelog first; only
            // then is a refresh requested, so login never waits on it.
            playerSummaries.send(player, true);
            changelogs.sendTo(player);
            changelogs.refreshIfNeeded(player.getServer());
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // The bridge gets every tick, while the summary sync is throttled below.
        remoteBridge.tick();
        // Pre-increment means the 100th call passes, i.e. a sync every 100 ticks (five seconds at
        // the standard 20 ticks per second).
        if (++syncTicks < 100) return;
        syncTicks = 0;
        playerSummaries.syncAll(ServerLifecycleHooks.getCurrentServer());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        registerCommands(event.getDispatcher());
    }

    private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("aowbridge")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("refresh").executes(context -> {
                    // The command result is 1 only when the refresh actually began, so command
                    // blocks and functions can tell a rejected refresh apart.
                    boolean started = changelogs.refreshAsync(context.getSource().getServer(), true);
                    context.getSource().sendSuccess(() -> Component.literal(started
                            ? "Ages of War CurseForge refresh started."
                            : "Refresh did not start; check the server log and API-key configuration."), false);
                    return started ? 1 : 0;
                }))
                .then(Commands.literal("remote")
                        .then(Commands.literal("status").executes(context -> {
                            RemoteBridgeServer.Status status = remoteBridge.status();
                            // The false argument keeps the feedback to the caller instead of
                            // broadcasting it to other operators.
                            context.getSource().sendSuccess(() -> Component.literal((status.running() ? "Remote bridge: RUNNING" : "Remote bridge: STOPPED")
                                    + " | configured=" + status.enabled()
                                    + " | " + status.bindAddress() + ":" + status.port() + status.path()
                                    + " | connections=" + status.connections()
                                    + " | authenticated=" + status.authenticated()
                                    + " | pending=" + status.pendingPairings()
                                    + " | devices=" + status.approvedDevices()), false);
                            // The pin and the startup error are only printed when non-blank, but
                            // the return value depends solely on whether the bridge is running.
                            if (!status.serverPublicKeyPin().isBlank()) {
                                context.getSource().sendSuccess(() -> Component.literal("Server public-key pin: "
                                        + status.serverPublicKeyPin()), false);
                            }
                            if (!status.startupError().isBlank()) {
                                context.getSource().sendFailure(Component.literal("Startup error: " + status.startupError()));
                            }
                            return status.running() ? 1 : 0;
                        })))
                .then(Commands.literal("pair")
                        .then(Commands.literal("list").executes(context -> {
                            List<RemoteBridgeServer.PendingInfo> pending = remoteBridge.pendingPairings();
                            if (pending.isEmpty()) {
                                context.getSource().sendSuccess(() -> Component.literal("No pending remote bridge pairings."), false);
                                // An empty list returns 0; otherwise the item count is returned,
                                // one chat line per pending pairing.
                                return 0;
                            }
                            for (RemoteBridgeServer.PendingInfo item : pending) {
                                context.getSource().sendSuccess(() -> Component.literal(item.code() + " | "
                                        + item.playerName() + " | " + item.playerId() + " | device=" + item.deviceId()), false);
                            }
                            // For example, three pending pairings produce three lines and a result
                            // of 3.
                            return pending.size();
                        }))
                        .then(Commands.literal("approve")
                                .then(Commands.argument("code", StringArgumentType.word()).executes(context ->
                                        sendOperation(context.getSource(), remoteBridge.approve(StringArgumentType.getString(context, "code"))))))
                        .then(Commands.literal("deny")
                                .then(Commands.argument("code", StringArgumentType.word()).executes(context ->
                                        sendOperation(context.getSource(), remoteBridge.deny(StringArgumentType.getString(context, "code")))))))
                .then(Commands.literal("device")
                        .then(Commands.literal("list").executes(context -> {
                            List<RemoteBridgeServer.DeviceInfo> devices = remoteBridge.approvedDevices();
                            if (devices.isEmpty()) {
                                context.getSource().sendSuccess(() -> Component.literal("No approved remote bridge devices."), false);
                                return 0;
                            }
                            for (RemoteBridgeServer.DeviceInfo device : devices) {
                                context.getSource().sendSuccess(() -> Component.literal(device.deviceId() + " | "
                                        + device.playerName() + " | " + device.playerId() + " | " + device.publicKeyPin()), false);
                            }
                            // As with pairings, the result is the number of approved devices
                            // listed, or 0 when there are none.
                            return devices.size();
                        }))
                        .then(Commands.literal("revoke")
                                .then(Commands.argument("device_id", StringArgumentType.word()).executes(context ->
                                        sendOperation(context.getSource(), remoteBridge.revoke(StringArgumentType.getString(context, "device_id"))))))));
    }

    /**
     * Turns a bridge operation result into chat feedback: a success message and result 1, or a
     * failure message and result 0.
     */
    private static int sendOperation(CommandSourceStack source, RemoteBridgeServer.OperationResult result) {
        if (result.success()) {
            source.sendSuccess(() -> Component.literal(result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal(result.message()));
        return 0;
    }
}
