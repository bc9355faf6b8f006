// Stand-in for Forge's PlayerInteractEvent.LeftClickBlock: a player starts to hit a block.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.LogicalSide;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return getEntity().level(); }

    /**
     * getSide always answers SERVER here, while Forge's reports CLIENT when the player's level is
     * client-side.
     */
    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player, BlockPos pos) { super(player, pos); }

        /** Fired on the server here. */
        public LogicalSide getSide() { return LogicalSide.SERVER; }
    }
}
