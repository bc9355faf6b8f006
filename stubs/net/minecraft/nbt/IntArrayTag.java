// Stand-in for Minecraft 1.21.1's IntArrayTag (UUIDs are kept as four ints).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }

    @Override
    public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public Tag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int i : data) out.writeInt(i);
    }

    /**
     * The text is Java's array form, such as [1, 2, 3], whereas the game's IntArrayTag prints the
     * SNBT form [I;1,2,3].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
