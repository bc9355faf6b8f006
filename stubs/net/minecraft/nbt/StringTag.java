// Stand-in for Minecraft 1.21.1's StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * toString adds double quotes without escaping, unlike Minecraft, which escapes and can choose
 * single quotes.
 */
public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override
    public String getAsString() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return '"' + value + '"'; }
}
