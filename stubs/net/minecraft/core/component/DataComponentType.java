// Stand-in for Minecraft 1.21.1's DataComponentType: the key of one piece of item data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
