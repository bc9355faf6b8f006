// Stand-in for Minecraft 1.21.1's VineBlock: vines on any of five faces.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

public class VineBlock extends Block {
    public static final Property<Boolean> UP = Property.bool("up");
    public static final Property<Boolean> NORTH = Property.bool("north");
    public static final Property<Boolean> EAST = Property.bool("east");
    public static final Property<Boolean> SOUTH = Property.bool("south");
    public static final Property<Boolean> WEST = Property.bool("west");
    private static final Map<Direction, Property<Boolean>> BY_FACE =
            Map.of(Direction.UP, UP, Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

    public VineBlock(Properties properties) {
        super(properties);
        defineState(UP, false, NORTH, false, EAST, false, SOUTH, false, WEST, false);
    }

    public static Property<Boolean> getPropertyForFace(Direction face) { return BY_FACE.get(face); }
}
