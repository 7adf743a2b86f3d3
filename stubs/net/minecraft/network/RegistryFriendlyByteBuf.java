/*
 * Wraps a Netty buffer, while the game's class is itself a ByteBuf that also holds registry
 * access.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's packet buffer over a Netty buffer: UTF-8 strings with a VarInt byte
 * length and a character limit, and VarInt/VarLong numbers, seven bits a byte.
 */
public class RegistryFriendlyByteBuf {
    private final ByteBuf buffer;

    public RegistryFriendlyByteBuf(ByteBuf buffer) {
        this.buffer = buffer;
    }

    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > maxLength || bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        writeVarInt(bytes.length);
        buffer.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || length > buffer.readableBytes()) {
            throw new DecoderException("Invalid string length " + length + " (max " + maxLength + " characters)");
        }
        String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new DecoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        return value;
    }

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        return writeVarLong(value & 0xFFFFFFFFL);
    }

    public int readVarInt() {
        return (int) readVar(5);
    }

    public RegistryFriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        return readVar(10);
    }

    private long readVar(int maxBytes) {
        long result = 0;
        for (int index = 0; index < maxBytes; index++) {
            byte next = buffer.readByte();
            result |= (long) (next & 0x7F) << (7 * index);
            if ((next & 0x80) == 0) {
                return result;
            }
        }
        // The game's VarInt and VarLong readers throw a plain RuntimeException on a number that is
        // too long, not a DecoderException.
        throw new DecoderException("VarInt/VarLong too big");
    }
}
