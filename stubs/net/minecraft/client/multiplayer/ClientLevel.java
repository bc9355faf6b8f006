// Stand-in for Minecraft 1.21.1's ClientLevel: the client's copy of a dimension. It shares the server's blocks and
// time (one process), and keeps its own copies of the server's entities, updated each client tick.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private LocalPlayer player;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true, server.blocks());
        this.server = server;
    }

    public ServerLevel serverLevel() { return server; }

    /** A block changed on the client alone never reaches the server's blocks that this copy shows. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }

    @Override
    public LevelData getLevelData() { return server.getLevelData(); }

    @Override
    public List<Player> players() { return player == null ? List.of() : List.of(player); }

    public void setPlayer(LocalPlayer player) {
        this.player = player;
        addFreshEntity(player);
    }

    /** Copies every server entity's position, rotation, motion, health, name and synched data, then ticks the copies. */
    public void syncAndTick(ServerPlayer self) {
        Map<Integer, Entity> copies = new HashMap<>();
        for (Entity e : server.getAllEntities()) {
            if (e.isRemoved() || e instanceof Player) continue;
            Entity copy = entities.get(e.getId());
            if (copy == null || copy.getType() != e.getType()) {
                copy = e.getType().create(this);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                addFreshEntity(copy);
            }
            copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            copy.setYHeadRot(e.getYHeadRot());
            copy.setDeltaMovement(e.getDeltaMovement());
            copy.setCustomName(e.getCustomName());
            if (copy instanceof LivingEntity l && e instanceof LivingEntity src) l.setHealth(src.getHealth());
            copy.getEntityData().assignValues(e.getEntityData());
            copies.put(e.getId(), copy);
        }
        copy(self, player);
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e != player && !copies.containsKey(e.getId())) e.discard();
        }
        tickEntities();
    }

    private static void copy(ServerPlayer from, LocalPlayer to) {
        to.moveTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
        to.setHealth(from.getHealth());
        to.setGameMode(from.isCreative(), from.isSpectator());
    }
}
