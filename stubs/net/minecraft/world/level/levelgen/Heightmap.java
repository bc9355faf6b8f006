// Stand-in for Minecraft 1.21.1's Heightmap: which blocks count as the surface.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether the block counts as the surface for this heightmap. */
        public boolean isOpaque(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                case MOTION_BLOCKING -> state.isSolid() || state.liquid();
                case MOTION_BLOCKING_NO_LEAVES -> (state.isSolid() || state.liquid()) && !state.is(BlockTags.LEAVES);
            };
        }
    }
}
