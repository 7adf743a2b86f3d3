/*
 * Sends a snapshot of one player's bank account summary to the client as a flat record of strings
 * plus a numeric sync time. Balances and the account count travel as preformatted strings rather
 * than numbers. Encode and decode walk the nine fields in declaration order, and each string has
 * its own length cap.
 */
package net.brivofen.agesofwar.bridge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerSummaryPayload(
        String playerName,
        String primaryBalance,
        String totalBalance,
        String accountCount,
        String accountType,
        String bankName,
        String bankStatus,
        String syncStatus,
        long syncedAt
) implements CustomPacketPayload {
    public static final Type<PlayerSummaryPayload> TYPE =
            new Type<PlayerSummaryPayload>(ResourceLocation.fromNamespaceAndPath("agesofwar_fancymenu_bridge", "player_summary"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerSummaryPayload> STREAM_CODEC =
            new StreamCodec<RegistryFriendlyByteBuf, PlayerSummaryPayload>() {
                @Override
                public PlayerSummaryPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Each readUtf limit must equal the matching writeUtf limit at the same
                    // position. Reordering or resizing one side alone shifts every later field and
                    // breaks decoding.
                    return new PlayerSummaryPayload(
                            buffer.readUtf(64),
                            buffer.readUtf(128),
                            buffer.readUtf(128),
                            buffer.readUtf(32),
                            buffer.readUtf(128),
                            buffer.readUtf(256),
                            buffer.readUtf(64),
                            buffer.readUtf(64),
                            buffer.readVarLong()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, PlayerSummaryPayload value) {
                    // writeUtf throws when a value exceeds its cap, for example a bank name over
                    // 256 characters. Senders must therefore shorten fields to these sizes before
                    // building the payload.
                    buffer.writeUtf(value.playerName(), 64);
                    buffer.writeUtf(value.primaryBalance(), 128);
                    buffer.writeUtf(value.totalBalance(), 128);
                    buffer.writeUtf(value.accountCount(), 32);
                    buffer.writeUtf(value.accountType(), 128);
                    buffer.writeUtf(value.bankName(), 256);
                    buffer.writeUtf(value.bankStatus(), 64);
                    buffer.writeUtf(value.syncStatus(), 64);
                    // VarLong stores small positive values in few bytes, but any negative value
                    // takes the full ten bytes.
                    buffer.writeVarLong(value.syncedAt());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
