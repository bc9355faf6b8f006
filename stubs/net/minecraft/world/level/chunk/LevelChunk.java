// Stand-in for Minecraft 1.21.1's LevelChunk: a 16x16 column; in this flat world every chunk is always there.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;

    public LevelChunk(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }
}
