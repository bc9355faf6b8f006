// Stand-in for Minecraft 1.21.1's DoubleBlockHalf: the half of a door.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER;

    @Override
    public String toString() { return name().toLowerCase(); }
}
