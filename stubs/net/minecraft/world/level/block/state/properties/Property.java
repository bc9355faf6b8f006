// Stand-in for Minecraft 1.21.1's block state Property (boolean, direction and enum properties in one class).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public static Property<Boolean> bool(String name) { return new Property<>(name, List.of(false, true)); }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    public String getName(T value) { return value.toString().toLowerCase(java.util.Locale.ROOT); }

    /** The value with this name, or null. */
    public T getValue(String text) {
        for (T v : values) if (getName(v).equals(text)) return v;
        return null;
    }

    @Override
    public String toString() { return name; }
}
