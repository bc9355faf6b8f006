// Stand-in for Minecraft 1.21.1's ParticleEngine: the default block hit and break particles, printed.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only logs block breaks and hits, spawning no particles, unlike Minecraft.
 */
public class ParticleEngine {
    private final Minecraft minecraft;

    public ParticleEngine(Minecraft minecraft) { this.minecraft = minecraft; }

    public void destroy(BlockPos pos, BlockState state) {
        minecraft.log("[particles] block break " + state + " at " + pos.toShortString());
    }

    public void crack(BlockPos pos, BlockState state) {
        minecraft.log("[particles] block hit " + state + " at " + pos.toShortString());
    }
}
