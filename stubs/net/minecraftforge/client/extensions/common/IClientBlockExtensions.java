// Stand-in for Forge's IClientBlockExtensions: a block's own hit and break particles (true: none of the default ones).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

public interface IClientBlockExtensions {
    IClientBlockExtensions DEFAULT = new IClientBlockExtensions() {};

    static IClientBlockExtensions of(BlockState state) { return state.getBlock().clientExtensions; }

    default boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine engine) { return false; }

    default boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) { return false; }
}
