// Stand-in for Minecraft 1.21.1's StandingSignBlock: a sign on the ground, turned in sixteenths of a turn (0: its front faces south).
package net.minecraft.world.level.block;

import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class StandingSignBlock extends Block {
    public static final Property<Integer> ROTATION = new Property<>("rotation", IntStream.range(0, 16).boxed().toList());

    public StandingSignBlock(Properties properties) {
        super(properties);
        defineState(ROTATION, 0);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SignBlockEntity(pos, state); }
}
