// Stand-in for Minecraft 1.21.1's LongArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public LongArrayTag(List<Long> data) { this(data.stream().mapToLong(Long::longValue).toArray()); }

    public long[] getAsLongArray() { return data; }

    @Override
    public byte getId() { return TAG_LONG_ARRAY; }

    @Override
    public Tag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long l : data) out.writeLong(l);
    }

    /**
     * Prints as [1, 2, 3], whereas the game's LongArrayTag prints the SNBT form [L;1,2,3].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
