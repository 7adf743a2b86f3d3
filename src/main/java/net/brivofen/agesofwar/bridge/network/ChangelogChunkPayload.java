/*
 * Carries one chunk of changelog text, together with a batch id, its position index and the total
 * chunk count. The codec writes batchId, index, total and text in that order, and decode must read
 * them in the same order.
 */
package net.brivofen.agesofwar.bridge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChangelogChunkPayload(
        String batchId,
        int index,
        int total,
        String text
) implements CustomPacketPayload {
    /**
     * Sets the character cap on text and is used for both writing and reading. Text longer than
     * this makes writeUtf throw, so senders must split at or below it.
     */
    public static final int MAX_CHUNK_CHARS = 24_000;

    public static final Type<ChangelogChunkPayload> TYPE =
            new Type<ChangelogChunkPayload>(ResourceLocation.fromNamespaceAndPath("agesofwar_fancymenu_bridge", "changelog_chunk"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChangelogChunkPayload> STREAM_CODEC =
            new StreamCodec<RegistryFriendlyByteBuf, ChangelogChunkPayload>() {
                @Override
                public ChangelogChunkPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The read limits equal the write limits, so a batch id over 64 characters or
                    // text over MAX_CHUNK_CHARS is rejected when written and when read.
                    return new ChangelogChunkPayload(
                            buffer.readUtf(64),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readUtf(MAX_CHUNK_CHARS)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ChangelogChunkPayload value) {
                    buffer.writeUtf(value.batchId(), 64);
                    // VarInt stores small counts in one byte each; for example, index 3 of total 5
                    // takes two bytes in all.
                    buffer.writeVarInt(value.index());
                    buffer.writeVarInt(value.total());
                    buffer.writeUtf(value.text(), MAX_CHUNK_CHARS);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
