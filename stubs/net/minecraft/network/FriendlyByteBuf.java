// Stand-in for Minecraft 1.21.1's FriendlyByteBuf: a byte buffer that messages are written into and read back from.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] readable;
    private int readerIndex;

    public FriendlyByteBuf writeByte(int b) {
        out.write(b);
        readable = null;
        return this;
    }

    public byte readByte() {
        if (readable == null) readable = out.toByteArray();
        if (readerIndex >= readable.length) throw new IndexOutOfBoundsException("readerIndex " + readerIndex + " exceeds " + readable.length);
        return readable[readerIndex++];
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /**
     * A sixth byte without its continuation bit is accepted here, whereas the game's reader throws
     * "VarInt too big" once it reads a sixth byte.
     */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
            if (shift > 28) throw new RuntimeException("VarInt too big");
        }
    }

}
