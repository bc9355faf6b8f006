// Stand-in for Minecraft 1.21.1's Fluid: water, lava or none.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public final class Fluid {
    /**
     * Unlike Minecraft, there are no flowing water or lava fluids.
     */
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    private final ResourceLocation id;

    private Fluid(String name) { this.id = ResourceLocation.withDefaultNamespace(name); }

    public ResourceLocation id() { return id; }
}
