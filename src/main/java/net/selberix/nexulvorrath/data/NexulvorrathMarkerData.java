/*
 * Keeps one persistent list of markers currently placed in the world and a capped history of
 * broken markers, stored as saved data in the overworld's data storage. recordPlacement appends a
 * marker stamped with wall-clock time. recordBreak finds the first placement at the broken
 * position, removes it, and copies its reason and detail into a new break record; with no match it
 * falls back to UNKNOWN. Each change calls setDirty so the game later writes the data through
 * save, and load rebuilds both lists from the same NBT keys.
 */
package net.selberix.nexulvorrath.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server persistent record of every placed marker, plus the history
 * of players who broke one. Break records are capped; the oldest are
 * dropped first.
 */
public class NexulvorrathMarkerData extends SavedData {

    /**
     * Key passed to computeIfAbsent and used as the saved file's name, so changing it makes the
     * game start from empty data instead of reading existing markers.
     */
    private static final String DATA_NAME = "nexulvorrath_markers";

    /**
     * Why the system placed (or wants to place) a marker.
     */
    public enum MarkerReason {
        // Milestone triggers
        FIRST_NIGHT_SURVIVED, FIRST_DEATH, FIRST_DIAMOND, FIRST_NETHER_PORTAL,
        /**
         * Constants are saved by name() and read back with valueOf, so reordering them is
         * harmless. Renaming or removing one makes already-saved entries load as UNKNOWN.
         */
        FIRST_SLEEP, FIRST_ATTACK_ON_ENTITY, FIRST_CHASE, HARDCORE_DEATH_MEMORIAL,
        ABANDONED_LOCATION, FORGOTTEN_CAVE, FORGOTTEN_BASE, FORGOTTEN_BRIDGE,
        OBSERVATION_POSITION, SLEEP_WATCHER, CLOSE_CALL_MEMORY, PANIC_ROUTE,
        HABIT_HOTSPOT,
        IMPOSSIBLE_FENCE_POST, IMPOSSIBLE_CLIFF_EMBEDDED, IMPOSSIBLE_OVER_WATER,
        IMPOSSIBLE_IN_LEAVES, IMPOSSIBLE_FROZEN_LAKE, IMPOSSIBLE_RUINED_PORTAL,
        RESPECT_PROXIMITY, HOSTILE_PROXIMITY,
        /**
         * Fallback reason, used for breaks with no matching placement and for saved names that
         * valueOf no longer recognises.
         */
        UNKNOWN
    }

    /** A marker currently in the world. */
    public static class PlacedMarker {
        public final BlockPos pos;
        public final MarkerReason reason;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis, not game ticks, so the value is
         * comparable across server restarts.
         */
        public final long placedRealMillis;
        public final String detail;  // optional extra info

        public PlacedMarker(BlockPos pos, MarkerReason reason, long placedRealMillis, String detail) {
            this.pos = pos;
            this.reason = reason;
            this.placedRealMillis = placedRealMillis;
            // A null detail is stored as an empty string, so save and readers never see null.
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * History entry for one broken marker, holding who broke it and the reason and detail
     * inherited from its placement.
     */
    public static class BreakRecord {
        public final UUID breakerId;
        public final BlockPos pos;
        public final long brokenRealMillis;
        public final MarkerReason reason;
        public final String detail;

        public BreakRecord(UUID breakerId, BlockPos pos, long brokenRealMillis,
                           MarkerReason reason, String detail) {
            this.breakerId = breakerId;
            this.pos = pos;
            this.brokenRealMillis = brokenRealMillis;
            this.reason = reason;
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * Kept in insertion order. Several markers at the same position are allowed; recordBreak
     * removes only the earliest one.
     */
    private final List<PlacedMarker>  placedMarkers = new ArrayList<>();
    /**
     * Oldest first, because recordBreak appends at the end; the cap trims from index 0 and depends
     * on that order.
     */
    private final List<BreakRecord>   breakRecords  = new ArrayList<>();

    /** Cap on how many break records we keep — oldest are dropped. */
    private static final int MAX_BREAK_RECORDS = 200;

    // ---- Placement / break API --------------------------------------

    public void recordPlacement(BlockPos pos, MarkerReason reason, String detail) {
        placedMarkers.add(new PlacedMarker(pos, reason, System.currentTimeMillis(), detail));
        setDirty();
    }

    /**
     * Scans the placements linearly and stops at the first equal position. Example: two placements
     * recorded at the same position both stay in the list until a break; that break takes the
     * earlier one's reason, and the later placement remains for the next break there.
     */
    public BreakRecord recordBreak(UUID breakerId, BlockPos pos) {
        // Find the placement record so the marker's reason can be inherited.
        PlacedMarker matched = null;
        int matchedIndex = -1;
        for (int i = 0; i < placedMarkers.size(); i++) {
            PlacedMarker m = placedMarkers.get(i);
            if (m.pos.equals(pos)) { matched = m; matchedIndex = i; break; }
        }
        MarkerReason reason; String detail;
        if (matched != null) {
            reason = matched.reason;
            detail = matched.detail;
            placedMarkers.remove(matchedIndex);
        } else {
            reason = MarkerReason.UNKNOWN;
            // Marks breaks of blocks this data never recorded, so they can be told apart from real
            // placements in the history.
            detail = "no_placement_record";
        }
        BreakRecord record = new BreakRecord(breakerId, pos, System.currentTimeMillis(),
                reason, detail);
        breakRecords.add(record);
        while (breakRecords.size() > MAX_BREAK_RECORDS) breakRecords.remove(0);
        // Called on both paths, because the break list changes even when no placement matched.
        setDirty();
        return record;
    }

    /**
     * Both getters return the live lists. Changes made through them do not call setDirty, so they
     * are saved only if something else marks this data dirty.
     */
    public List<PlacedMarker> getPlacedMarkers() { return placedMarkers; }
    public List<BreakRecord> getBreakRecords()   { return breakRecords; }

    /**
     * Counts only breaks still in the capped history, so a player's breaks that fell out of the
     * newest 200 are not counted.
     */
    public int getBreakCountFor(UUID playerId) {
        int n = 0;
        for (BreakRecord r : breakRecords) if (r.breakerId.equals(playerId)) n++;
        return n;
    }

    // ---- SavedData boilerplate --------------------------------------

    private static final SavedData.Factory<NexulvorrathMarkerData> FACTORY =
            new SavedData.Factory<>(
                    NexulvorrathMarkerData::new,
                    NexulvorrathMarkerData::load,
                    null
            );

    public static NexulvorrathMarkerData get(ServerLevel level) {
        // Always resolves the overworld's storage, so every dimension's level returns the same
        // shared instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * A missing "placed" or "breaks" list reads as empty through getList, so a fresh tag gives
     * empty data.
     */
    public static NexulvorrathMarkerData load(CompoundTag tag, HolderLookup.Provider provider) {
        NexulvorrathMarkerData data = new NexulvorrathMarkerData();

        ListTag placedList = tag.getList("placed", Tag.TAG_COMPOUND);
        for (int i = 0; i < placedList.size(); i++) {
            CompoundTag t = placedList.getCompound(i);
            BlockPos pos = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            MarkerReason reason;
            // valueOf throws IllegalArgumentException for a name not in the enum; that entry is
            // kept with UNKNOWN instead of failing the whole load.
            try { reason = MarkerReason.valueOf(t.getString("reason")); }
            catch (IllegalArgumentException e) { reason = MarkerReason.UNKNOWN; }
            data.placedMarkers.add(new PlacedMarker(pos, reason, t.getLong("placedRealMillis"),
                    t.getString("detail")));
        }

        ListTag breakList = tag.getList("breaks", Tag.TAG_COMPOUND);
        for (int i = 0; i < breakList.size(); i++) {
            CompoundTag t = breakList.getCompound(i);
            BlockPos pos = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            MarkerReason reason;
            try { reason = MarkerReason.valueOf(t.getString("reason")); }
            catch (IllegalArgumentException e) { reason = MarkerReason.UNKNOWN; }
            // Break entries are rebuilt in saved order, which keeps the oldest-first order the cap
            // relies on.
            data.breakRecords.add(new BreakRecord(t.getUUID("breakerId"), pos,
                    t.getLong("brokenRealMillis"), reason, t.getString("detail")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag placedList = new ListTag();
        for (PlacedMarker m : placedMarkers) {
            CompoundTag t = new CompoundTag();
            t.putInt("x", m.pos.getX());
            t.putInt("y", m.pos.getY());
            t.putInt("z", m.pos.getZ());
            t.putString("reason", m.reason.name());
            t.putLong("placedRealMillis", m.placedRealMillis);
            t.putString("detail", m.detail);
            placedList.add(t);
        }
        tag.put("placed", placedList);

        ListTag breakList = new ListTag();
        for (BreakRecord r : breakRecords) {
            CompoundTag t = new CompoundTag();
            t.putUUID("breakerId", r.breakerId);
            t.putInt("x", r.pos.getX());
            t.putInt("y", r.pos.getY());
            t.putInt("z", r.pos.getZ());
            t.putLong("brokenRealMillis", r.brokenRealMillis);
            t.putString("reason", r.reason.name());
            t.putString("detail", r.detail);
            breakList.add(t);
        }
        tag.put("breaks", breakList);
        return tag;
    }
}
