// Stand-in for Minecraft 1.21.1's Level: a flat world made on demand (changed blocks kept per position), its entities and its time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final WorldBlocks blocks;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, WorldBlocks blocks) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.blocks = blocks;
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RandomSource getRandom() { return random; }

    public MinecraftServer getServer() { return null; }

    public abstract LevelData getLevelData();

    public long getGameTime() { return getLevelData().getGameTime(); }

    public long getDayTime() { return getLevelData().getDayTime(); }

    /**
     * Uses only the day time, 0 to 12999 of each 24000, and only in the overworld; the real Level
     * uses sky darkness, so rain can make it night.
     */
    public boolean isDay() { return dimension == OVERWORLD && getDayTime() % 24000L < 13000L; }

    // ---- blocks ------------------------------------------------------------------

    public int getMinBuildHeight() { return -64; }

    /**
     * Fixed for all dimensions; in the real game the Nether and End run from 0 to 256.
     */
    public int getMaxBuildHeight() { return 320; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.get(pos); }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blocks.blockEntity(pos, this); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        // The flags are ignored, and no neighbour updates or placement callbacks run, unlike the
        // real Level.
        return blocks.set(pos.immutable(), state, this);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // With fluid present this sets the same state again, which changes nothing and returns
        // false; the real Level puts the fluid's own block there.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : getBlockState(pos), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    /** Removes the block, and drops its item where asked. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || state.liquid()) return false;
        levelEvent(2001, pos, Block.getId(state));
        // Drops the block itself rather than its loot table, so stone gives stone, not cobblestone
        // as in the real game.
        if (dropBlock && !isClientSide && !state.getBlock().properties().noLoot && !state.getBlock().asItem().equals(net.minecraft.world.item.Items.AIR)) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(state.getBlock())));
        }
        // Always leaves air; the real Level leaves the block's fluid, so a waterlogged block
        // becomes water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void blockUpdated(BlockPos pos, Block block) {}

    public void levelEvent(int type, BlockPos pos, int data) {}

    /** Loaded: within the view distance (10 chunks) of a player in this level. */
    public boolean isLoaded(BlockPos pos) {
        for (Player p : players()) {
            if (Math.abs((p.getBlockX() >> 4) - (pos.getX() >> 4)) <= 10 && Math.abs((p.getBlockZ() >> 4) - (pos.getZ() >> 4)) <= 10) return true;
        }
        return false;
    }

    /**
     * Makes a new chunk object on each call, not the loaded chunk that the real Level returns.
     */
    public LevelChunk getChunk(BlockPos pos) { return new LevelChunk(new ChunkPos(pos)); }

    public int getHeight(Heightmap.Types type, int x, int z) { return blocks.height(type, x, z); }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) { return blocks.biome(); }

    /** Walks the ray block by block and stops at the first block that the context names. */
    public BlockHitResult clip(ClipContext context) {
        // Every stopping block counts as a full cube, and the hit point is where the ray enters
        // its cell, unlike the real clip, which tests block shapes.
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(d.x), stepY = (int) Math.signum(d.y), stepZ = (int) Math.signum(d.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - from.x : from.x - x) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - from.y : from.y - y) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - from.z : from.z - z) * tDeltaZ;
        Direction face = Direction.UP;
        double t = 0;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            if (context.stops(getBlockState(pos))) return new BlockHitResult(from.add(d.scale(t)), face, pos, false);
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, face, BlockPos.containing(to));
    }

    // ---- sounds and particles --------------------------------------------------------

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    // ---- entities ------------------------------------------------------------------------

    public boolean addFreshEntity(Entity entity) {
        // Always accepted, replacing any entity with the same id; the real server level refuses a
        // duplicate UUID and returns false.
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public abstract List<? extends Player> players();

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeToo) {
        // The last flag is ignored here; in the real Level, true also leaves out creative players.
        return players().stream()
                .filter(p -> p.isAlive() && !p.isSpectator() && (distance < 0 || p.distanceToSqr(x, y, z) < distance * distance))
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(x, y, z))).orElse(null);
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Ticks every entity, then forgets the removed ones. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities.values())) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
        entities.values().removeIf(e -> e.isRemoved() || e.level() != this);
    }

    /** Time and world rules of a level. */
    public static class LevelData {
        private long gameTime;
        private long dayTime;
        private final boolean hardcore;

        public LevelData(boolean hardcore) { this.hardcore = hardcore; }

        public long getGameTime() { return gameTime; }

        public long getDayTime() { return dayTime; }

        public void setGameTime(long gameTime) { this.gameTime = gameTime; }

        public void setDayTime(long dayTime) { this.dayTime = dayTime; }

        public boolean isHardcore() { return hardcore; }
    }

    /** The blocks of one dimension: generated layers, and every changed block kept by position (also written from the mod's own threads). */
    public static class WorldBlocks {
        private final Map<Long, BlockState> changed = new ConcurrentHashMap<>();
        private final Map<Long, Integer> columnTop = new ConcurrentHashMap<>();
        private final Map<Long, BlockEntity> blockEntities = new ConcurrentHashMap<>();
        private final BlockState[] layers;
        private final int minY;
        private final Holder<Biome> biome;

        /** layers[i] is the block at minY + i; above them is air. */
        public WorldBlocks(int minY, BlockState[] layers, float temperature) {
            this.minY = minY;
            this.layers = layers;
            this.biome = Holder.direct(new Biome(temperature));
        }

        Holder<Biome> biome() { return biome; }

        public BlockState generated(int y) {
            int i = y - minY;
            return i >= 0 && i < layers.length ? layers[i] : Blocks.AIR.defaultBlockState();
        }

        public BlockState get(BlockPos pos) {
            BlockState s = changed.get(pos.asLong());
            return s != null ? s : generated(pos.getY());
        }

        public Map<Long, BlockState> changed() { return changed; }

        public Map<Long, BlockEntity> blockEntities() { return blockEntities; }

        boolean set(BlockPos pos, BlockState state, Level level) {
            BlockState old = get(pos);
            if (old.equals(state)) return false;
            changed.put(pos.asLong(), state);
            columnTop.merge(ChunkPos.asLong(pos.getX(), pos.getZ()), pos.getY(), Math::max);
            if (old.getBlock() != state.getBlock()) {
                blockEntities.remove(pos.asLong());
                BlockEntity be = state.getBlock().newBlockEntity(pos, state);
                if (be != null) {
                    be.setLevel(level);
                    blockEntities.put(pos.asLong(), be);
                }
            }
            return true;
        }

        BlockEntity blockEntity(BlockPos pos, Level level) {
            BlockEntity be = blockEntities.get(pos.asLong());
            if (be != null && be.getLevel() == null) be.setLevel(level);
            return be;
        }

        int height(Heightmap.Types type, int x, int z) {
            int top = Math.max(minY + layers.length, columnTop.getOrDefault(ChunkPos.asLong(x, z), minY) + 1);
            for (int y = top; y >= minY; y--) {
                if (type.isOpaque(get(new BlockPos(x, y, z)))) return y + 1;
            }
            return minY;
        }
    }
}
