/*
 * Persists a queue of marker placement requests that are waiting to be carried out, shared
 * server-wide through the overworld's storage. enqueue appends a timestamped request and trims the
 * oldest beyond 64. drainAll hands the whole queue to the caller and empties it, and requeue
 * appends a single request back. Each change marks the data dirty so save writes the list. load
 * rebuilds it in saved order.
 */
package net.selberix.nexulvorrath.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent queue of marker placement requests that have not been
 * carried out yet.
 */
public class NexulvorrathPendingMarkerPlacements extends SavedData {

    /**
     * Storage key and saved file name; changing it loses queued requests.
     */
    private static final String DATA_NAME = "nexulvorrath_pending_placements";

    public static class Request {
        /**
         * The position the request was made for, saved as x/y/z ints.
         */
        public final BlockPos anchorPos;
        public final NexulvorrathMarkerData.MarkerReason reason;
        public final String detail;
        /**
         * Set once in enqueue. A request passed back through requeue keeps its original time,
         * because the same object is appended.
         */
        public final long requestedRealMillis;

        public Request(BlockPos anchorPos, NexulvorrathMarkerData.MarkerReason reason,
                       String detail, long requestedRealMillis) {
            this.anchorPos = anchorPos;
            this.reason = reason;
            this.detail = detail == null ? "" : detail;
            this.requestedRealMillis = requestedRealMillis;
        }
    }

    /**
     * Oldest first, because enqueue and requeue both append; trimming removes from index 0.
     */
    private final List<Request> pending = new ArrayList<>();
    /** Hard cap so the queue can't grow indefinitely; oldest are dropped. */
    private static final int MAX_PENDING = 64;

    public void enqueue(BlockPos anchorPos, NexulvorrathMarkerData.MarkerReason reason, String detail) {
        pending.add(new Request(anchorPos, reason, detail, System.currentTimeMillis()));
        while (pending.size() > MAX_PENDING) pending.remove(0);
        setDirty();
    }

    /**
     * Copies before clearing, so the caller owns the returned list and later enqueues do not
     * change it. Calls setDirty even when the queue was empty.
     */
    public List<Request> drainAll() {
        List<Request> out = new ArrayList<>(pending);
        pending.clear();
        setDirty();
        return out;
    }

    public void requeue(Request r) {
        // Appends without applying the cap; the next enqueue trims back to 64 from the front.
        pending.add(r);
        setDirty();
    }

    public int size() { return pending.size(); }

    // ---- SavedData boilerplate --------------------------------------

    private static final SavedData.Factory<NexulvorrathPendingMarkerPlacements> FACTORY =
            new SavedData.Factory<>(
                    NexulvorrathPendingMarkerPlacements::new,
                    NexulvorrathPendingMarkerPlacements::load,
                    null
            );

    public static NexulvorrathPendingMarkerPlacements get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Applies no cap, so the loaded size matches whatever was saved. A missing "pending" list
     * gives an empty queue.
     */
    public static NexulvorrathPendingMarkerPlacements load(CompoundTag tag, HolderLookup.Provider provider) {
        NexulvorrathPendingMarkerPlacements data = new NexulvorrathPendingMarkerPlacements();
        ListTag list = tag.getList("pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            NexulvorrathMarkerData.MarkerReason reason;
            // Names that valueOf rejects load as UNKNOWN, so the request is kept rather than
            // dropped.
            try { reason = NexulvorrathMarkerData.MarkerReason.valueOf(t.getString("reason")); }
            catch (IllegalArgumentException e) { reason = NexulvorrathMarkerData.MarkerReason.UNKNOWN; }
            data.pending.add(new Request(
                    new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z")),
                    reason,
                    t.getString("detail"),
                    t.getLong("requestedRealMillis")
            ));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Request r : pending) {
            CompoundTag t = new CompoundTag();
            t.putInt("x", r.anchorPos.getX());
            t.putInt("y", r.anchorPos.getY());
            t.putInt("z", r.anchorPos.getZ());
            t.putString("reason", r.reason.name());
            t.putString("detail", r.detail);
            t.putLong("requestedRealMillis", r.requestedRealMillis);
            list.add(t);
        }
        tag.put("pending", list);
        return tag;
    }
}
