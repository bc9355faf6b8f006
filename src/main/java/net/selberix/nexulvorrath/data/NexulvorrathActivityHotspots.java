/*
 * Records, per player and per activity kind, how often that player acts in each 8×8-block column,
 * and picks the busiest recent column not yet marked. observe is the only writer of counts. It
 * turns a block position into bucket coordinates, finds or creates the Hotspot under a key that
 * mixes those coordinates with the kind, and updates its count, height and timestamp.
 * pickCandidateFor reads the same per-player map, and markPlaced flags the Hotspot it returned so
 * later picks skip it. One instance lives in the overworld's data storage and is written to NBT as
 * a list of players, each holding a list of hotspots.
 */
package net.selberix.nexulvorrath.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tracks per-player "where this specific player does this kind of activity a lot".
 *
 * Activity is bucketed at 8-block resolution on the X and Z axes.
 *
 * Bucket key encoding:
 *   high 32 bits : bucketX
 *   low 32 bits  : bucketZ
 *   the map key additionally XORs the ActivityKind ordinal shifted left by 29
 */
public class NexulvorrathActivityHotspots extends SavedData {

    /**
     * Name under which the data storage saves this object.
     */
    private static final String DATA_NAME = "nexulvorrath_hotspots";
    private static final int BUCKET_SIZE = 8; // blocks per axis

    public enum ActivityKind { MINING, LIGHTING, CHEST_ACCESS, WOODCUTTING, SMELTING }

    /**
     * One bucket of one kind for one player. bucketKey here holds only the spatial part (X high, Z
     * low) without the kind mixed in, so bucketX and bucketZ can split it back apart; markerPlaced
     * is set by markPlaced and never cleared in this class.
     */
    public static class Hotspot {
        public final ActivityKind kind;
        public final long bucketKey;
        public int count = 0;
        public int approxY = 64;
        public long lastActivityMillis = 0L;
        public boolean markerPlaced = false;

        public Hotspot(ActivityKind kind, long bucketKey) {
            this.kind = kind;
            this.bucketKey = bucketKey;
        }

        /**
         * The arithmetic shift restores a negative bucketX; bucketZ's int cast keeps only the low
         * 32 bits, which comes back with the right sign because observe masked them.
         */
        public int bucketX() { return (int) (bucketKey >> 32); }
        public int bucketZ() { return (int) (bucketKey); }

        /**
         * Middle of the bucket at the smoothed height: bucketX -1 and bucketZ 2 give X = -1*8+4 =
         * -4 and Z = 2*8+4 = 20.
         */
        public BlockPos centerPos() {
            return new BlockPos(
                    bucketX() * BUCKET_SIZE + BUCKET_SIZE / 2,
                    approxY,
                    bucketZ() * BUCKET_SIZE + BUCKET_SIZE / 2);
        }
    }

    /**
     * Player id to a map from kind-mixed key to Hotspot; inner maps are created lazily by observe
     * and rebuilt whole by load.
     */
    private final Map<UUID, Map<Long, Hotspot>> perPlayer = new HashMap<>();

    /**
     * The mask stops a negative bucketZ from sign-extending into the X half; bucketZ -1
     * contributes only 0xFFFFFFFF. XORing the kind ordinal shifted by 29 then gives the same
     * column a different map key for each kind.
     */
    private static long makeKey(ActivityKind kind, int bucketX, int bucketZ) {
        long spatial = ((long) bucketX << 32) | (bucketZ & 0xFFFFFFFFL);
        return spatial ^ ((long) kind.ordinal() << 29);
    }

    public void observe(UUID playerId, ActivityKind kind, BlockPos pos) {
        // floorDiv rounds toward negative infinity, so X -1 lands in bucket -1, not bucket 0 as
        // plain division would give.
        int bx = Math.floorDiv(pos.getX(), BUCKET_SIZE);
        int bz = Math.floorDiv(pos.getZ(), BUCKET_SIZE);
        long key = makeKey(kind, bx, bz);
        Map<Long, Hotspot> map = perPlayer.computeIfAbsent(playerId, k -> new HashMap<>());
        // A new Hotspot stores the unmixed spatial key and starts approxY at the observed Y, so
        // the blend below leaves it unchanged on the first observation.
        Hotspot h = map.computeIfAbsent(key, k -> {
            Hotspot n = new Hotspot(kind, ((long) bx << 32) | (bz & 0xFFFFFFFFL));
            n.approxY = pos.getY();
            return n;
        });
        h.count++;
        // Slow-adapting Y so a vertical column of activity converges to the right altitude.
        h.approxY = (int) Math.round(h.approxY * 0.9 + pos.getY() * 0.1);
        h.lastActivityMillis = System.currentTimeMillis();
        setDirty();
    }

    /**
     * Returns the unmarked hotspot with the highest count among those with at least minCount and
     * last activity no older than maxAgeMillis, or null if there are none. Because the comparison
     * is strict and bestCount starts at 0, a tie keeps whichever the HashMap yields first, and a
     * count of 0 is never picked.
     */
    public Hotspot pickCandidateFor(UUID playerId, int minCount, long maxAgeMillis) {
        Map<Long, Hotspot> map = perPlayer.get(playerId);
        if (map == null) return null;
        long now = System.currentTimeMillis();
        Hotspot best = null;
        int bestCount = 0;
        for (Hotspot h : map.values()) {
            if (h.markerPlaced) continue;
            if (h.count < minCount) continue;
            if (now - h.lastActivityMillis > maxAgeMillis) continue;
            if (h.count > bestCount) {
                best = h;
                bestCount = h.count;
            }
        }
        return best;
    }

    /**
     * After this, pickCandidateFor ignores the hotspot, though observe keeps counting it.
     */
    public void markPlaced(Hotspot h) {
        h.markerPlaced = true;
        setDirty();
    }

    // ── SavedData serialization ──────────────────────────────────────────────

    private static final SavedData.Factory<NexulvorrathActivityHotspots> FACTORY =
            new SavedData.Factory<>(NexulvorrathActivityHotspots::new, NexulvorrathActivityHotspots::load, null);

    /**
     * Resolves to the overworld's storage whatever level is passed, so every dimension shares one
     * instance, made empty by the constructor if nothing is saved.
     */
    public static NexulvorrathActivityHotspots get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * A missing "players" list reads as empty. Hotspots whose kind name matches no enum constant
     * are dropped.
     */
    public static NexulvorrathActivityHotspots load(CompoundTag tag, HolderLookup.Provider provider) {
        NexulvorrathActivityHotspots data = new NexulvorrathActivityHotspots();
        ListTag playerList = tag.getList("players", Tag.TAG_COMPOUND);
        for (int i = 0; i < playerList.size(); i++) {
            CompoundTag pt = playerList.getCompound(i);
            UUID id = pt.getUUID("id");
            Map<Long, Hotspot> map = new HashMap<>();
            ListTag hotspots = pt.getList("hotspots", Tag.TAG_COMPOUND);
            for (int j = 0; j < hotspots.size(); j++) {
                CompoundTag ht = hotspots.getCompound(j);
                ActivityKind kind;
                try {
                    kind = ActivityKind.valueOf(ht.getString("kind"));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                long spatial = ht.getLong("bucketKey");
                Hotspot h = new Hotspot(kind, spatial);
                h.count = ht.getInt("count");
                h.approxY = ht.getInt("approxY");
                h.lastActivityMillis = ht.getLong("lastActivityMillis");
                h.markerPlaced = ht.getBoolean("markerPlaced");
                int bx = (int) (spatial >> 32);
                int bz = (int) spatial;
                // The saved bucketKey is the spatial key only, so the map key is rebuilt with
                // makeKey to match what observe looks up.
                map.put(makeKey(kind, bx, bz), h);
            }
            data.perPlayer.put(id, map);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag playerList = new ListTag();
        for (var e : perPlayer.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.putUUID("id", e.getKey());
            ListTag hotspots = new ListTag();
            for (Hotspot h : e.getValue().values()) {
                CompoundTag ht = new CompoundTag();
                ht.putString("kind", h.kind.name());
                // Writes the spatial key, not the map key, recombined from bucketX and bucketZ
                // with the same masking as makeKey.
                ht.putLong("bucketKey", ((long) h.bucketX() << 32) | (h.bucketZ() & 0xFFFFFFFFL));
                ht.putInt("count", h.count);
                ht.putInt("approxY", h.approxY);
                ht.putLong("lastActivityMillis", h.lastActivityMillis);
                ht.putBoolean("markerPlaced", h.markerPlaced);
                hotspots.add(ht);
            }
            pt.put("hotspots", hotspots);
            playerList.add(pt);
        }
        tag.put("players", playerList);
        return tag;
    }
}
