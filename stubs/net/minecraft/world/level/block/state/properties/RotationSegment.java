// Stand-in for Minecraft 1.21.1's RotationSegment: a direction as one of the sixteen rotations of a standing sign.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class RotationSegment {
    /** South is 0, then four segments a quarter turn clockwise: west 4, north 8, east 12. */
    public static int convertToSegment(Direction direction) {
        return switch (direction) {
            case SOUTH -> 0;
            case WEST -> 4;
            case NORTH -> 8;
            case EAST -> 12;
            default -> throw new IllegalArgumentException("No rotation segment for " + direction);
        };
    }
}
