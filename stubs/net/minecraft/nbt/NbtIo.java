// Stand-in for Minecraft 1.21.1's NbtIo: reads and writes gzipped NBT files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in);
        }
    }

    /**
     * No size quota or nesting depth is enforced here, unlike the game's reader, which takes an
     * NbtAccounter and throws once its limits are exceeded.
     */
    public static CompoundTag readCompressed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (data.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) readPayload(data, Tag.TAG_COMPOUND);
    }

    /** Writes to a temporary file first, then moves it over the old one. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp))))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.write(out);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static Tag readPayload(DataInput in, int type) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return new NumericTag((byte) type, in.readByte());
            case Tag.TAG_SHORT: return new NumericTag((byte) type, in.readShort());
            case Tag.TAG_INT: return new NumericTag((byte) type, in.readInt());
            case Tag.TAG_LONG: return new NumericTag((byte) type, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag((byte) type, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag((byte) type, in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            // Byte arrays are read into an IntArrayTag in this stub, whereas the game's NbtIo
            // makes a ByteArrayTag, so they are written back with the int array type.
            case Tag.TAG_BYTE_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readByte();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LIST: {
                int elementType = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, elementType));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (int t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.put(key, readPayload(in, t));
                }
                return c;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
