// Stand-in for Minecraft 1.21.1's FluidTags.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /**
     * Flowing water is left out here, unlike Minecraft's water tag.
     */
    public static final TagKey<Fluid> WATER = new TagKey<>("water", Set.of("water"));
    public static final TagKey<Fluid> LAVA = new TagKey<>("lava", Set.of("lava"));

    private FluidTags() {}
}
