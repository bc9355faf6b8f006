// Stand-in for Minecraft 1.21.1's PlayerList: logins and logouts, and each player's saved state.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.ForgeHooks;

public class PlayerList {
    private final MinecraftServer server;
    private final Path folder;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, Path folder) {
        this.server = server;
        this.folder = folder;
    }

    /**
     * Returns an unmodifiable copy, unlike Minecraft, whose getPlayers gives the live list itself.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Puts the player where it was saved (or at the world spawn), then fires PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        ServerLevel level = server.overworld();
        Path file = folder.resolve(player.getUUID() + ".dat");
        if (Files.exists(file)) {
            try {
                CompoundTag tag = NbtIo.readCompressed(file);
                ServerLevel saved = server.getLevel(ResourceKey.create(ResourceLocation.parse(tag.getString("Dimension"))));
                if (saved != null) level = saved;
                player.setLevel(level);
                player.load(tag);
                // An out-of-range stored game type throws here, unlike Minecraft, which falls back
                // to survival for unknown ids.
                player.setGameMode(GameType.values()[tag.getInt("playerGameType")]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            player.setLevel(level);
            // A new player goes exactly to the shared spawn position, without the spawn-radius
            // spread that Minecraft applies.
            player.moveTo(level.getSharedSpawnPos(), 0, 0);
        }
        level.addFreshEntity(player);
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        ForgeHooks.onPlayerLoggedIn(player);
    }

    /** Fires PlayerLoggedOutEvent, saves the player and takes it out of its level. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        ForgeHooks.onPlayerLoggedOut(player);
        save(player);
        players.remove(player);
        player.discard();
    }

    public void saveAll() { new ArrayList<>(players).forEach(this::save); }

    private void save(ServerPlayer player) {
        CompoundTag tag = player.saveWithId(new CompoundTag());
        tag.putString("Dimension", player.level().dimension().location().toString());
        tag.putInt("playerGameType", player.getGameMode().ordinal());
        try {
            NbtIo.writeCompressed(tag, folder.resolve(player.getUUID() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
