/*
 * Keeps staging formations keyed by packed chunk position, plus a set of every chunk that has ever
 * had one, as a single SavedData in the overworld's storage. createFormation opens a formation in
 * BUILDING state and records its chunk. addUnit fills parallel position and id lists slot by slot,
 * and setFormationState moves the formation between states. markUnitDead clears an id when a unit
 * dies and disperses an aware formation that has lost too many. canStageMore caps how many
 * non-dispersed formations exist at once, and everything round-trips through save and load as NBT
 * lists.
 */
package net.selberix.nexulvorrath.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tracks active staging formations in the world.
 * Stored as SavedData per dimension.
 *
 * A formation is created when Nexulvorrath commits to staging a position
 * for a specific chunk. Units are added to the formation incrementally.
 */
public class NexulvorrathArmyData extends SavedData {

    /**
     * Name under which the overworld's data storage saves this object.
     */
    private static final String DATA_KEY = "nexulvorrath_army";

    /**
     * The constructor makes an empty instance when nothing is saved yet; load rebuilds one from
     * its tag.
     */
    public static final Factory<NexulvorrathArmyData> FACTORY = new Factory<>(
            NexulvorrathArmyData::new,
            NexulvorrathArmyData::load,
            null
    );

    // ── Formation state ──────────────────────────────────────────────────────

    public enum FormationState {
        /** Still spawning units in */
        BUILDING,
        /** Full formation holding position */
        COMPLETE,
        /** Formation is aware of players */
        AWARE,
        /** Formation has dispersed */
        DISPERSED
    }

    /**
     * One formation in one chunk. unitPositions and unitIds are parallel lists indexed by slot,
     * and unitsPlaced is the next slot addUnit fills. A slot whose id is null holds a dead unit,
     * but its position is kept.
     */
    public static class Formation {
        public final long packedChunk;     // ChunkPos.toLong()
        public FormationState state;
        public final List<BlockPos> unitPositions = new ArrayList<>();
        public final List<UUID> unitIds = new ArrayList<>();
        /**
         * Persisted through save and load; no method in this class updates it.
         */
        public int buildLayer = 0;         // how many full rows built so far
        public int unitsPlaced = 0;
        /**
         * Set to construction time; load overwrites it with the saved value, and setFormationState
         * resets it.
         */
        public long stateStartMillis = System.currentTimeMillis();

        public Formation(long packedChunk) {
            this.packedChunk = packedChunk;
            this.state = FormationState.BUILDING;
        }

        public ChunkPos getChunkPos() {
            return new ChunkPos(packedChunk);
        }

        /**
         * Every state except DISPERSED counts as alive, so dispersed formations stay in the map
         * but no longer count against canStageMore.
         */
        public boolean isAlive() {
            return state != FormationState.DISPERSED;
        }
    }

    /**
     * LinkedHashMap keeps creation order, so save writes formations and markUnitDead searches them
     * oldest first. Nothing in this class removes entries, including dispersed ones.
     */
    private final Map<Long, Formation> formations = new LinkedHashMap<>();
    /**
     * Nothing in this class removes from this set, so wasEverStaged stays true for a chunk after
     * its formation disperses or is replaced.
     */
    private final Set<Long> everStagedChunks = new HashSet<>();
    private static final int MAX_FORMATIONS = 1; // only one formation at a time

    // ── Access ───────────────────────────────────────────────────────────────

    public static NexulvorrathArmyData get(ServerLevel level) {
        // Uses the overworld's storage for any level passed, so all dimensions share the same
        // instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_KEY);
    }

    /**
     * True for any formation in the chunk, dispersed ones included.
     */
    public boolean hasFormation(ChunkPos chunk) {
        return formations.containsKey(chunk.toLong());
    }

    public boolean wasEverStaged(ChunkPos chunk) {
        return everStagedChunks.contains(chunk.toLong());
    }

    public Formation getFormation(ChunkPos chunk) {
        return formations.get(chunk.toLong());
    }

    /**
     * The map's live values view, including dispersed formations.
     */
    public Collection<Formation> getAllFormations() {
        return formations.values();
    }

    /**
     * Counts dispersed formations too, unlike canStageMore.
     */
    public int getTotalFormationCount() {
        return formations.size();
    }

    public boolean canStageMore() {
        // With MAX_FORMATIONS at 1, this is true only while no formation is in BUILDING, COMPLETE
        // or AWARE.
        return formations.values().stream().filter(Formation::isAlive).count() < MAX_FORMATIONS;
    }

    /**
     * No limit is checked here. A second call for the same chunk replaces the old formation and
     * its units with a fresh BUILDING one, and the chunk is recorded in everStagedChunks either
     * way.
     */
    public Formation createFormation(ChunkPos chunk) {
        long packed = chunk.toLong();
        Formation f = new Formation(packed);
        formations.put(packed, f);
        everStagedChunks.add(packed);
        setDirty();
        return f;
    }

    /**
     * A chunk with no formation is ignored. Setting the same state again still restarts
     * stateStartMillis.
     */
    public void setFormationState(ChunkPos chunk, FormationState state) {
        Formation f = formations.get(chunk.toLong());
        if (f != null) {
            f.state = state;
            f.stateStartMillis = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * Pads both lists with nulls until they reach slot unitsPlaced, so set stays in bounds even if
     * a load left them shorter, then fills that slot and advances. Example: unitsPlaced 3 with
     * lists of size 3 adds one null to each, sets index 3 and makes unitsPlaced 4. pos.immutable()
     * keeps a mutable position passed in from changing the stored one. The call is ignored if the
     * chunk has no formation.
     */
    public void addUnit(ChunkPos chunk, BlockPos pos, UUID entityId) {
        Formation f = formations.get(chunk.toLong());
        if (f != null) {
            while (f.unitPositions.size() <= f.unitsPlaced) f.unitPositions.add(null);
            while (f.unitIds.size() <= f.unitsPlaced) f.unitIds.add(null);
            f.unitPositions.set(f.unitsPlaced, pos.immutable());
            f.unitIds.set(f.unitsPlaced, entityId);
            f.unitsPlaced++;
            setDirty();
        }
    }

    /**
     * Called when a unit dies — clears its slot in the formation.
     */
    public void markUnitDead(UUID entityId) {
        // Searches formations in creation order and stops after the first slot holding this id; if
        // none holds it, nothing changes.
        for (Formation f : formations.values()) {
            int idx = f.unitIds.indexOf(entityId);
            if (idx >= 0) {
                f.unitIds.set(idx, null); // null signals dead unit in this slot
                setDirty();
                // If fewer than half the units of an aware formation are alive, disperse
                long alive = f.unitIds.stream().filter(Objects::nonNull).count();
                // Integer division: with 7 slots the limit is 3, so an aware formation disperses
                // once 2 or fewer remain alive. Formations in other states only lose the id.
                // Dispersing here sets the state directly and leaves stateStartMillis as it was.
                if (f.state == FormationState.AWARE && alive < f.unitIds.size() / 2) {
                    f.state = FormationState.DISPERSED;
                }
                return;
            }
        }
    }

    // ── NBT ──────────────────────────────────────────────────────────────────

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Ever-staged chunks
        ListTag everStagedTag = new ListTag();
        // Each packed chunk is wrapped in a compound under "packed", the form load reads back as a
        // compound list.
        for (long packed : everStagedChunks) {
            CompoundTag ct = new CompoundTag();
            ct.putLong("packed", packed);
            everStagedTag.add(ct);
        }
        tag.put("everStaged", everStagedTag);

        // Formations
        ListTag formationsTag = new ListTag();
        for (Formation f : formations.values()) {
            CompoundTag ft = new CompoundTag();
            // packedChunk is the ChunkPos.toLong value, which load passes back to the Formation
            // constructor.
            ft.putLong("chunk", f.packedChunk);
            ft.putString("state", f.state.name());
            ft.putInt("buildLayer", f.buildLayer);
            ft.putInt("unitsPlaced", f.unitsPlaced);
            ft.putLong("stateStartMillis", f.stateStartMillis);

            // Positions
            ListTag posTag = new ListTag();
            // Positions are written in slot order, so entry j lines up with the j-th id entry on
            // load.
            for (BlockPos pos : f.unitPositions) {
                CompoundTag pt = new CompoundTag();
                pt.putInt("x", pos.getX());
                pt.putInt("y", pos.getY());
                pt.putInt("z", pos.getZ());
                posTag.add(pt);
            }
            ft.put("positions", posTag);

            // UUIDs (dead slots stored without an id)
            ListTag idTag = new ListTag();
            for (UUID id : f.unitIds) {
                CompoundTag ut = new CompoundTag();
                // hasId lets load restore a dead slot as null, which keeps later ids at their
                // original indices.
                ut.putBoolean("hasId", id != null);
                if (id != null) ut.putUUID("id", id);
                idTag.add(ut);
            }
            ft.put("unitIds", idTag);

            formationsTag.add(ft);
        }
        tag.put("formations", formationsTag);
        return tag;
    }

    private static NexulvorrathArmyData load(CompoundTag tag, HolderLookup.Provider registries) {
        NexulvorrathArmyData data = new NexulvorrathArmyData();

        // A tag without these lists loads as empty data rather than failing.
        if (tag.contains("everStaged")) {
            ListTag everStagedTag = tag.getList("everStaged", Tag.TAG_COMPOUND);
            for (int i = 0; i < everStagedTag.size(); i++) {
                data.everStagedChunks.add(everStagedTag.getCompound(i).getLong("packed"));
            }
        }

        if (tag.contains("formations")) {
            ListTag formationsTag = tag.getList("formations", Tag.TAG_COMPOUND);
            for (int i = 0; i < formationsTag.size(); i++) {
                CompoundTag ft = formationsTag.getCompound(i);
                Formation f = new Formation(ft.getLong("chunk"));
                try {
                    // An unrecognised state name falls back to BUILDING instead of failing the
                    // load.
                    f.state = FormationState.valueOf(ft.getString("state"));
                } catch (IllegalArgumentException e) {
                    f.state = FormationState.BUILDING;
                }
                f.buildLayer = ft.getInt("buildLayer");
                f.unitsPlaced = ft.getInt("unitsPlaced");
                // Overwrites the construction-time timestamp; a missing key reads as 0.
                f.stateStartMillis = ft.getLong("stateStartMillis");

                if (ft.contains("positions")) {
                    ListTag posTag = ft.getList("positions", Tag.TAG_COMPOUND);
                    for (int j = 0; j < posTag.size(); j++) {
                        CompoundTag pt = posTag.getCompound(j);
                        f.unitPositions.add(new BlockPos(pt.getInt("x"), pt.getInt("y"), pt.getInt("z")));
                    }
                }

                if (ft.contains("unitIds")) {
                    ListTag idTag = ft.getList("unitIds", Tag.TAG_COMPOUND);
                    for (int j = 0; j < idTag.size(); j++) {
                        CompoundTag ut = idTag.getCompound(j);
                        f.unitIds.add(ut.getBoolean("hasId") ? ut.getUUID("id") : null);
                    }
                }

                // Keyed by the saved chunk, so two entries for the same chunk leave only the later
                // one.
                data.formations.put(f.packedChunk, f);
            }
        }

        return data;
    }
}
