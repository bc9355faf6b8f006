/*
 * Persists a single offline state for the "main target": whether it is offline, the wall-clock
 * time it logged out, the total time spent offline, a count of offline sim ticks since logout, and
 * a queue of pending block changes. markLoggedOut and markLoggedIn bracket each offline period;
 * markLoggedIn adds the elapsed time to the total, and both reset the tick counter. Pending
 * changes are separate from that state and are removed only by clearPendingChanges. load keeps
 * field defaults for any missing key, so older or empty tags still load.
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

public class NexulvorrathOfflineData extends SavedData {

    private static final String DATA_KEY = "nexulvorrath_offline";

    public static final SavedData.Factory<NexulvorrathOfflineData> FACTORY =
            new SavedData.Factory<>(
                    NexulvorrathOfflineData::new,
                    NexulvorrathOfflineData::load,
                    null
            );

    /**
     * Zero means no logout is recorded; getRealMillisOffline and markLoggedIn both treat zero as
     * "no interval".
     */
    private long logoutTimeMillis = 0;
    private boolean mainTargetOffline = false;
    /**
     * Sum of completed offline intervals only; the interval still running is not included until
     * markLoggedIn.
     */
    private long totalOfflineMillis = 0;
    /** Offline sim ticks that have fired since the current logout. */
    private int offlineSimTicksFired = 0;

    /**
     * Saved by name. At load, an entry whose name valueOf rejects is dropped rather than mapped to
     * a fallback.
     */
    public enum ChangeType { TORCH_ROTATE, DOOR_TOGGLE, BLOCK_REPLACE, SIGN_PLACE }

    public static class PendingChange {
        public final ChangeType type;
        /**
         * Coordinates are copied out of the BlockPos at construction and saved as plain ints.
         */
        public final int x, y, z;
        public final String detail;

        public PendingChange(ChangeType type, BlockPos pos, String detail) {
            this.type   = type;
            this.x      = pos.getX();
            this.y      = pos.getY();
            this.z      = pos.getZ();
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * Kept in the order changes were queued, and saved and loaded in that order.
     */
    private final List<PendingChange> pendingChanges = new ArrayList<>();

    public static NexulvorrathOfflineData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_KEY);
    }

    public boolean isMainTargetOffline() { return mainTargetOffline; }
    public long getLogoutTimeMillis()     { return logoutTimeMillis; }

    /**
     * Gives the current interval. Example: logged out at 1,000,000 ms and now 1,060,000 gives
     * 60,000. It returns 0 while online or when no logout time is recorded.
     */
    public long getRealMillisOffline() {
        if (!mainTargetOffline || logoutTimeMillis == 0) return 0;
        return System.currentTimeMillis() - logoutTimeMillis;
    }

    public long getTotalOfflineMillis()    { return totalOfflineMillis; }
    public int getOfflineSimTicksFired()   { return offlineSimTicksFired; }
    public List<PendingChange> getPendingChanges() { return pendingChanges; }

    /**
     * A second call while already offline restarts the interval from now and resets the tick
     * counter.
     */
    public void markLoggedOut() {
        mainTargetOffline    = true;
        logoutTimeMillis     = System.currentTimeMillis();
        offlineSimTicksFired = 0;
        setDirty();
    }

    public void markLoggedIn() {
        // Example: logout at 1,000,000 and login at 1,300,000 adds 300,000 to the total. If called
        // while already online, nothing is added, and only the fields are reset.
        if (mainTargetOffline && logoutTimeMillis > 0) {
            totalOfflineMillis += System.currentTimeMillis() - logoutTimeMillis;
        }
        mainTargetOffline    = false;
        logoutTimeMillis     = 0;
        offlineSimTicksFired = 0;
        setDirty();
    }

    /**
     * Counts since the last markLoggedOut or markLoggedIn, both of which set it back to zero.
     */
    public void incrementOfflineSimTicks() {
        offlineSimTicksFired++;
        setDirty();
    }

    public void queueChange(ChangeType type, BlockPos pos, String detail) {
        pendingChanges.add(new PendingChange(type, pos, detail));
        setDirty();
    }

    /**
     * Marks the data dirty even when the queue was already empty.
     */
    public void clearPendingChanges() {
        pendingChanges.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Keys match the contains checks in load; a key renamed in only one place falls back to
        // its default.
        tag.putLong("logoutTimeMillis",     logoutTimeMillis);
        tag.putBoolean("mainTargetOffline", mainTargetOffline);
        tag.putLong("totalOfflineMillis",   totalOfflineMillis);
        tag.putInt("offlineSimTicksFired",  offlineSimTicksFired);

        ListTag changesTag = new ListTag();
        for (PendingChange c : pendingChanges) {
            CompoundTag ct = new CompoundTag();
            ct.putString("type",    c.type.name());
            ct.putInt("x",          c.x);
            ct.putInt("y",          c.y);
            ct.putInt("z",          c.z);
            ct.putString("detail",  c.detail);
            changesTag.add(ct);
        }
        tag.put("pendingChanges", changesTag);
        return tag;
    }

    /**
     * Private, reached only through FACTORY when the storage first reads the file.
     */
    private static NexulvorrathOfflineData load(CompoundTag tag, HolderLookup.Provider registries) {
        NexulvorrathOfflineData data = new NexulvorrathOfflineData();
        if (tag.contains("logoutTimeMillis"))     data.logoutTimeMillis     = tag.getLong("logoutTimeMillis");
        if (tag.contains("mainTargetOffline"))    data.mainTargetOffline    = tag.getBoolean("mainTargetOffline");
        if (tag.contains("totalOfflineMillis"))   data.totalOfflineMillis   = tag.getLong("totalOfflineMillis");
        if (tag.contains("offlineSimTicksFired")) data.offlineSimTicksFired = tag.getInt("offlineSimTicksFired");
        // The contains check means a tag without a change list leaves the queue empty.
        if (tag.contains("pendingChanges")) {
            ListTag changesTag = tag.getList("pendingChanges", Tag.TAG_COMPOUND);
            for (int i = 0; i < changesTag.size(); i++) {
                CompoundTag ct = changesTag.getCompound(i);
                try {
                    ChangeType type = ChangeType.valueOf(ct.getString("type"));
                    BlockPos pos    = new BlockPos(ct.getInt("x"), ct.getInt("y"), ct.getInt("z"));
                    data.pendingChanges.add(new PendingChange(type, pos, ct.getString("detail")));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return data;
    }
}
