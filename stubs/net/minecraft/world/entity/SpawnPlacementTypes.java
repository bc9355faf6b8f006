// Stand-in for Minecraft 1.21.1's SpawnPlacementTypes: where a natural spawn may stand.
package net.minecraft.world.entity;

public final class SpawnPlacementTypes {
    public static final Type ON_GROUND = new Type("on_ground");
    public static final Type NO_RESTRICTIONS = new Type("no_restrictions");

    private SpawnPlacementTypes() {}

    public record Type(String name) {}
}
