// Stand-in for Minecraft 1.21.1's ServerLevel: a dimension of the integrated server, with its saved data, and saving to its folder.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeHooks;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, WorldBlocks blocks, Path folder) {
        super(dimension, false, blocks);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public LevelData getLevelData() { return server.getLevelData(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }

    /** Shares this level's blocks with the client's copy of the level. */
    public WorldBlocks blocks() { return blocks; }

    /**
     * The spawn is always column 0,0 at its surface here, whereas the game keeps the spawn
     * position in the level data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0); }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p && !p.isRemoved()) players.add(p);
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players().stream().filter(filter).map(p -> (ServerPlayer) p).toList();
    }

    /** The overworld's spawn chunks stay loaded, as the players' chunks do. */
    @Override
    public boolean isLoaded(BlockPos pos) {
        // Spawn chunks are a fixed 5×5 square around chunk 0,0 here, while the game sizes them by
        // the spawnChunkRadius rule around the world spawn.
        return dimension() == OVERWORLD && Math.abs(pos.getX() >> 4) <= 2 && Math.abs(pos.getZ() >> 4) <= 2 || super.isLoaded(pos);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities.values()) if (!e.isRemoved() && e.getUUID().equals(id)) return e;
        return null;
    }

    void removePlayer(ServerPlayer player) { entities.remove(player.getId()); }

    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(volume, 1.0F);
        for (ServerPlayer p : players()) {
            if (p != except && p.distanceToSqr(x, y, z) < range * range) {
                p.connection.send(new ClientboundSoundPacket(Holder.direct(sound), source, x, y, z, volume, pitch, random.nextLong()));
            }
        }
    }

    /**
     * The spread and speed arguments are ignored, and count is returned, whereas the game sends
     * them and returns how many players received the packet.
     */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) p.connection.send(new ClientboundLevelParticlesPacket(particle, x, y, z, count));
        }
        return count;
    }

    /** One server tick of this dimension: entities, then night-time monster spawning. */
    public void tick() {
        tickEntities();
        // Monsters are tried only every 200 ticks, one zombie per player, while the game's natural
        // spawner runs every tick over loaded chunks with many mob types.
        if (!isDay() && dimension() == OVERWORLD && getGameTime() % 200 == 0) {
            for (ServerPlayer player : players()) spawnMonsterNear(player);
        }
    }

    /** The natural spawner: one zombie attempt 24–40 blocks from the player, through MobSpawnEvent.PositionCheck. */
    private void spawnMonsterNear(ServerPlayer player) {
        double angle = random.nextDouble() * Math.PI * 2, dist = 24 + random.nextDouble() * 16;
        int x = (int) (player.getX() + Math.cos(angle) * dist), z = (int) (player.getZ() + Math.sin(angle) * dist);
        BlockPos pos = new BlockPos(x, getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
        Zombie zombie = EntityType.ZOMBIE.create(this);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360F, 0);
        boolean rules = getBlockState(pos.below()).isSolid()
                && getEntitiesOfClass(Monster.class, new AABB(pos).inflate(64)).size() < 8;
        if (ForgeHooks.checkSpawnPosition(zombie, this, rules)) {
            zombie.finalizeSpawn(this, getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
            addFreshEntity(zombie);
        }
    }

    // ---- saving ---------------------------------------------------------------------------

    public void save() {
        // Only changed blocks and non-player entities are written, into one gzipped level.dat per
        // dimension, whereas the game saves chunks to region files.
        CompoundTag tag = new CompoundTag();
        ListTag changed = new ListTag();
        for (Map.Entry<Long, BlockState> e : blocks.changed().entrySet()) {
            CompoundTag b = new CompoundTag();
            b.putLong("pos", e.getKey());
            b.putString("state", e.getValue().toString());
            BlockEntity be = blocks.blockEntities().get(e.getKey());
            if (be != null) {
                CompoundTag data = new CompoundTag();
                be.saveAdditional(data);
                b.put("data", data);
            }
            changed.add(b);
        }
        tag.put("blocks", changed);
        ListTag saved = new ListTag();
        for (Entity e : entities.values()) {
            if (!(e instanceof Player) && !e.isRemoved()) saved.add(e.saveWithId(new CompoundTag()));
        }
        tag.put("entities", saved);
        try {
            NbtIo.writeCompressed(tag, folder.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataStorage.save();
    }

    public void load() {
        Path file = folder.resolve("level.dat");
        if (!Files.exists(file)) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(file);
            ListTag changed = tag.getList("blocks", 10);
            for (int i = 0; i < changed.size(); i++) {
                CompoundTag b = changed.getCompound(i);
                BlockPos pos = BlockPos.of(b.getLong("pos"));
                setBlock(pos, BlockStateParser.parse(b.getString("state")), 2);
                BlockEntity be = getBlockEntity(pos);
                if (be != null) be.loadAdditional(b.getCompound("data"));
            }
            ListTag saved = tag.getList("entities", 10);
            for (int i = 0; i < saved.size(); i++) {
                CompoundTag e = saved.getCompound(i);
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(e.getString("id")));
                Entity entity = type == null ? null : type.create(this);
                if (entity == null) continue;
                entity.load(e);
                addFreshEntity(entity);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
