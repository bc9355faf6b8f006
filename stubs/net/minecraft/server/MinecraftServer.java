// Stand-in for Minecraft 1.21.1's MinecraftServer: the integrated server with the three dimensions of a flat world folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.common.ForgeHooks;

public class MinecraftServer {
    private final Path worldFolder;
    private final Level.LevelData levelData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Opens the world folder (made when missing): level data, then each dimension. */
    public MinecraftServer(Path worldFolder, boolean hardcore) {
        this.worldFolder = worldFolder;
        CompoundTag data = readLevelDat();
        this.levelData = new Level.LevelData(data == null ? hardcore : data.getBoolean("hardcore"));
        if (data != null) {
            levelData.setGameTime(data.getLong("Time"));
            levelData.setDayTime(data.getLong("DayTime"));
            // Profiles are read from level.dat here, whereas the game keeps its profile cache in
            // usercache.json.
            ListTag profiles = data.getList("profiles", 10);
            for (int i = 0; i < profiles.size(); i++) {
                CompoundTag p = profiles.getCompound(i);
                profileCache.add(new GameProfile(p.getUUID("id"), p.getString("name")));
            }
        }
        this.playerList = new PlayerList(this, worldFolder.resolve("playerdata"));
        // Each dimension is a fixed stack of block layers here, with no terrain generation as in
        // the game.
        addLevel(Level.OVERWORLD, layers(-64, 128, "bedrock", "stone", 123, "dirt", 3, "grass_block", 1), 0.8F);
        addLevel(Level.NETHER, layers(0, 64, "bedrock", "netherrack", 63), 2.0F);
        addLevel(Level.END, layers(0, 49, "bedrock", "end_stone", 48), 0.5F);
    }

    private void addLevel(ResourceKey<Level> key, BlockState[] layers, float temperature) {
        int minY = key == Level.OVERWORLD ? -64 : 0;
        ServerLevel level = new ServerLevel(this, key, new Level.WorldBlocks(minY, layers, temperature),
                worldFolder.resolve(key.location().getPath()));
        levels.put(key, level);
    }

    /** Layers from the bottom: the bottom block once, then (block, count) pairs. */
    private static BlockState[] layers(int minY, int height, String bottom, Object... rest) {
        BlockState[] out = new BlockState[height];
        int i = 0;
        out[i++] = state(bottom);
        for (int r = 0; r < rest.length; r += 2) {
            for (int n = 0; n < (Integer) rest[r + 1]; n++) out[i++] = state((String) rest[r]);
        }
        return out;
    }

    private static BlockState state(String name) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name)).defaultBlockState();
    }

    private CompoundTag readLevelDat() {
        Path file = worldFolder.resolve("level.dat");
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the saved blocks and entities of each dimension. */
    public void loadLevels() {
        levels.values().forEach(ServerLevel::load);
    }

    public Level.LevelData getLevelData() { return levelData; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public StructureTemplateManager getStructureManager() { return structureManager; }

    public boolean isHardcore() { return levelData.isHardcore(); }

    /** Runs the task on the server thread at the next tick; may be called from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One tick: ServerTickEvent.Pre, queued tasks, time, every dimension, ServerTickEvent.Post. */
    public void tickServer() {
        ForgeHooks.onPreServerTick(this);
        // Tasks are always queued, even when execute is called on the server thread, where the
        // game runs them at once.
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        levelData.setGameTime(levelData.getGameTime() + 1);
        // Day time advances on every tick here, whereas the game stops it when the doDaylightCycle
        // rule is off.
        levelData.setDayTime(levelData.getDayTime() + 1);
        for (ServerLevel level : levels.values()) level.tick();
        ForgeHooks.onPostServerTick(this);
    }

    /** Writes the level data, every dimension and every player. */
    public void saveAll() {
        CompoundTag data = new CompoundTag();
        // These fields sit at the root of level.dat here, while the game's level.dat nests them
        // inside a Data compound.
        data.putLong("Time", levelData.getGameTime());
        data.putLong("DayTime", levelData.getDayTime());
        data.putBoolean("hardcore", levelData.isHardcore());
        ListTag profiles = new ListTag();
        for (GameProfile p : profileCache.all()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", p.getId());
            t.putString("name", p.getName());
            profiles.add(t);
        }
        data.put("profiles", profiles);
        try {
            NbtIo.writeCompressed(data, worldFolder.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        playerList.saveAll();
        levels.values().forEach(ServerLevel::save);
    }

    /** Logs every player out and saves. */
    public void stopServer() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        playerList.getPlayers().forEach(playerList::remove);
        saveAll();
    }
}
