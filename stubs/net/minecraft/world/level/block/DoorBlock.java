// Stand-in for Minecraft 1.21.1's DoorBlock: two halves that open together.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoorBlock extends Block {
    public static final Property<Direction> FACING = WallTorchBlock.FACING;
    public static final Property<Boolean> OPEN = Property.bool("open");
    public static final Property<DoubleBlockHalf> HALF =
            new Property<>("half", List.of(DoubleBlockHalf.UPPER, DoubleBlockHalf.LOWER));

    public DoorBlock(Properties properties) {
        super(properties);
        defineState(FACING, Direction.NORTH, HALF, DoubleBlockHalf.LOWER, OPEN, false);
    }

    public boolean isOpen(BlockState state) { return state.getValue(OPEN); }

    /** Opens or closes both halves. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        // Sets the other half directly and plays no sound, unlike Minecraft, which plays the door
        // sound and leaves the other half to neighbour shape updates.
        level.setBlock(pos, state.setValue(OPEN, open), 10);
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState otherState = level.getBlockState(other);
        if (otherState.is(this)) level.setBlock(other, otherState.setValue(OPEN, open), 10);
    }

    /** Places the upper half above the lower one. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
    }
}
