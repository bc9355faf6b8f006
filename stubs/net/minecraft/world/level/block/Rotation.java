// Stand-in for Minecraft 1.21.1's Rotation (structure placement), quarter turns clockwise.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        for (int i = 0; i < ordinal(); i++) d = d.getClockWise();
        return d;
    }

    /** Turns an offset around the origin. */
    public BlockPos rotate(BlockPos p) {
        // Minecraft does this turn in BlockPos.rotate(Rotation), with the same formulas, not on
        // Rotation.
        return switch (this) {
            case NONE -> p;
            case CLOCKWISE_90 -> new BlockPos(-p.getZ(), p.getY(), p.getX());
            case CLOCKWISE_180 -> new BlockPos(-p.getX(), p.getY(), -p.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(p.getZ(), p.getY(), -p.getX());
        };
    }
}
