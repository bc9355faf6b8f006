// Stand-in for Minecraft 1.21.1's BlockEntity: data kept with a block, saved with the level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected BlockState blockState;
    protected Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    /**
     * Does nothing here; in Minecraft it marks the chunk for saving and updates comparators.
     */
    public void setChanged() {}

    public void saveAdditional(CompoundTag tag) {}

    public void loadAdditional(CompoundTag tag) {}
}
