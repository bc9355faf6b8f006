// Stand-in for Minecraft 1.21.1's Attribute: a named number with a default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;
    private final double defaultValue;

    Attribute(String name, double defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
