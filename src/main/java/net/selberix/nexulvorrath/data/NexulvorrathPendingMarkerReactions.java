/*
 * Persists reactions scheduled for players who broke markers, shared server-wide through the
 * overworld's storage. enqueue sets a fire time at now plus a random delay, and pollReady removes
 * and returns one player's entries whose time has passed. Times are wall-clock milliseconds, so
 * delays keep running while the server is stopped. Each change marks the data dirty for save, and
 * load rebuilds the list unchanged.
 */
package net.selberix.nexulvorrath.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server queue of scheduled reactions to broken markers. Each record
 * becomes ready after a random delay of 12–30 hours and persists across
 * restarts. Every break adds its own record.
 */
public class NexulvorrathPendingMarkerReactions extends SavedData {

    /**
     * Storage key and saved file name; changing it discards scheduled reactions.
     */
    private static final String DATA_NAME = "nexulvorrath_pending_marker_reactions";

    public static class PendingReaction {
        public final UUID breakerId;
        /**
         * Absolute wall-clock time in milliseconds, not a delay, so it needs no adjustment after a
         * restart.
         */
        public final long fireAtRealMillis;
        /**
         * Free-form string, saved and loaded as is, with no enum check.
         */
        public final String reason;

        public PendingReaction(UUID breakerId, long fireAtRealMillis, String reason) {
            this.breakerId = breakerId;
            this.fireAtRealMillis = fireAtRealMillis;
            this.reason = reason;
        }

        /**
         * Uses >=, so an entry counts as ready at exactly its fire time.
         */
        public boolean isReady() { return System.currentTimeMillis() >= fireAtRealMillis; }
    }

    private final List<PendingReaction> pending = new ArrayList<>();

    public void enqueue(UUID breakerId, String reason) {
        // Random delay between 12 and 30 hours (43.2M - 108M ms).
        long minMillis = 12L * 3600L * 1000L;
        long maxMillis = 30L * 3600L * 1000L;
        // Math.random is in [0, 1), so the delay falls in [43,200,000, 108,000,000) ms. Example:
        // 0.5 gives 43,200,000 + 32,400,000 = 75,600,000 ms, which is 21 hours.
        long delay = minMillis + (long) (Math.random() * (maxMillis - minMillis));
        // Entries are never merged, so repeated breaks by one player schedule separate reactions.
        pending.add(new PendingReaction(breakerId, System.currentTimeMillis() + delay, reason));
        setDirty();
    }

    /** Returns reactions for {@code playerId} that are ready to fire and removes them. */
    public List<PendingReaction> pollReady(UUID playerId) {
        List<PendingReaction> result = new ArrayList<>();
        // Removes through the iterator so entries can be dropped during the scan. Other players'
        // entries and this player's entries that are not yet due stay queued.
        Iterator<PendingReaction> it = pending.iterator();
        while (it.hasNext()) {
            PendingReaction r = it.next();
            if (r.breakerId.equals(playerId) && r.isReady()) {
                result.add(r);
                it.remove();
            }
        }
        // Marks dirty only when something was removed, so polling with nothing ready causes no
        // save.
        if (!result.isEmpty()) setDirty();
        return result;
    }

    public int pendingCount() { return pending.size(); }

    // ---- SavedData boilerplate --------------------------------------

    private static final SavedData.Factory<NexulvorrathPendingMarkerReactions> FACTORY =
            new SavedData.Factory<>(
                    NexulvorrathPendingMarkerReactions::new,
                    NexulvorrathPendingMarkerReactions::load,
                    null
            );

    public static NexulvorrathPendingMarkerReactions get(ServerLevel level) {
        // Resolves overworld storage, so every dimension shares one queue.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static NexulvorrathPendingMarkerReactions load(CompoundTag tag, HolderLookup.Provider provider) {
        NexulvorrathPendingMarkerReactions data = new NexulvorrathPendingMarkerReactions();
        // A missing "pending" list gives an empty queue.
        ListTag list = tag.getList("pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            data.pending.add(new PendingReaction(
                    t.getUUID("breakerId"),
                    t.getLong("fireAtRealMillis"),
                    t.getString("reason")
            ));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Writes each entry's fields under the keys load reads, in queue order.
        ListTag list = new ListTag();
        for (PendingReaction r : pending) {
            CompoundTag t = new CompoundTag();
            t.putUUID("breakerId", r.breakerId);
            t.putLong("fireAtRealMillis", r.fireAtRealMillis);
            t.putString("reason", r.reason);
            list.add(t);
        }
        tag.put("pending", list);
        return tag;
    }
}
