// Stand-in for Minecraft 1.21.1's VoxelShape: here only full or empty.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
}
