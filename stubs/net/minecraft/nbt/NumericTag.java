// Stand-in for Minecraft 1.21.1's numeric NBT tags (byte, short, int, long, float, double) in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One class covers all numeric tag kinds by id; toString prints the bare number, dropping
 * Minecraft's b, s, L, f and d suffixes.
 */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return value.toString(); }
}
