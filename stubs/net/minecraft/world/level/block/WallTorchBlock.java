// Stand-in for Minecraft 1.21.1's WallTorchBlock: a torch on a wall, facing away from it.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

public class WallTorchBlock extends Block {
    public static final Property<Direction> FACING =
            new Property<>("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));

    public WallTorchBlock(Properties properties) {
        super(properties);
        defineState(FACING, Direction.NORTH);
    }
}
