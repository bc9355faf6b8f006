// Stand-in for Minecraft 1.21.1's ClipContext: a ray from one point to another, and which blocks stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    /** Whether this block stops the ray. */
    public boolean stops(BlockState state) {
        if (fluid == Fluid.ANY && !state.getFluidState().isEmpty()) return true;
        return block == Block.COLLIDER ? state.isSolid() : !state.isAir() && !state.liquid();
    }

    public enum Block { COLLIDER, OUTLINE }

    public enum Fluid { NONE, ANY }
}
