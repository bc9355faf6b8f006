// Stand-in for Minecraft 1.21.1's Direction: the six block faces.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;


public enum Direction {
    DOWN(0, -1, 0, "down", -1),
    UP(0, 1, 0, "up", -1),
    NORTH(0, 0, -1, "north", 2),
    SOUTH(0, 0, 1, "south", 0),
    WEST(-1, 0, 0, "west", 1),
    EAST(1, 0, 0, "east", 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final String name;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, String name, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.name = name;
        this.data2d = data2d;
    }

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    public String getName() { return name; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public static Direction from2DDataValue(int value) {
        for (Direction d : Plane.HORIZONTAL) {
            // This stub wraps negative values with floorMod, so -1 gives EAST; the real Direction
            // takes the absolute value of value % 4, which gives WEST for -1.
            if (d.data2d == Math.floorMod(value, 4)) return d;
        }
        return NORTH;
    }

    /** The horizontal direction that a yaw (degrees) faces. */
    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    @Override
    public String toString() { return name; }

    public enum Axis { X, Y, Z }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override
        public boolean test(Direction d) { return faces.contains(d); }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
