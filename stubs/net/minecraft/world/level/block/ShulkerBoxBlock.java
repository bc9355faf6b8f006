// Stand-in for Minecraft 1.21.1's ShulkerBoxBlock: a container block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) { super(properties); }

    /**
     * Minecraft returns a ShulkerBoxBlockEntity here; this gives a plain 27-slot container.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BaseContainerBlockEntity(pos, state, 27); }
}
