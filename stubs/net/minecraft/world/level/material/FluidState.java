// Stand-in for Minecraft 1.21.1's FluidState: the fluid that a block holds.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == Fluid.EMPTY; }

    public boolean is(TagKey<Fluid> tag) { return tag.contains(fluid.id()); }
}
