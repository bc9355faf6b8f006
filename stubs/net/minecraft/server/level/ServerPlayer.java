// Stand-in for Minecraft 1.21.1's ServerPlayer: the server's side of a logged-in player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private Vec3 lastTickPos;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public GameType getGameMode() { return gameMode; }

    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, false));
    }

    /** The client is told of each effect given to its player. */
    @Override
    public boolean addEffect(MobEffectInstance effect) {
        super.addEffect(effect);
        if (connection != null) connection.send(new ClientboundUpdateMobEffectPacket(getId(), effect));
        return true;
    }

    /** The motion is how far the host moved the player since the last tick. */
    @Override
    public void travel(Vec3 travelVector) {
        Vec3 now = position();
        setDeltaMovement(lastTickPos == null ? Vec3.ZERO : now.subtract(lastTickPos));
        lastTickPos = now;
    }

    /** The player stays until the host respawns it. */
    @Override
    protected void removeAfterDeath() {}

    /** Back to life at the world spawn. */
    public void respawn() {
        dead = false;
        setHealth(getMaxHealth());
        ServerLevel overworld = server.overworld();
        teleportTo(overworld, overworld.getSharedSpawnPos().getX() + 0.5, overworld.getSharedSpawnPos().getY(),
                overworld.getSharedSpawnPos().getZ() + 0.5, getYRot(), getXRot());
    }

    /** Moves the player, into another dimension where asked. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (from != level) {
            from.removePlayer(this);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        if (from != level) ForgeHooks.onPlayerChangedDimension(this, from.dimension(), level.dimension());
    }
}
