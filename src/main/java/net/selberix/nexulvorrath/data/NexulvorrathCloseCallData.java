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
 * Persistent record of close calls per subject: where they happened, the
 * remaining health at that moment, and optionally where the subject fled to.
 *
 * <p>Entries are used to place markers once they are old enough and to derive
 * a consistent panic-flee direction from captured flight vectors.</p>
 */
public class NexulvorrathCloseCallData extends SavedData {

    private static final String DATA_NAME = "nexulvorrath_close_calls";

    /** A single recorded close-call. */
    public static class CloseCall {
        public final UUID subjectId;
        public final BlockPos pos;
        /** Remaining health when the close call was recorded. */
        public final float remainingHealth;
        public final long occurredRealMillis;
        /** Set once a marker has been placed for this entry; avoids double placement. */
        public boolean markerPlaced = false;
        /** Position reached after the close call, once the flight has been captured. */
        public BlockPos flightEndPos = null;
        /** True if the flight capture has run for this event. */
        public boolean flightCaptured = false;

        public CloseCall(UUID subjectId, BlockPos pos, float remainingHealth, long occurredRealMillis) {
            this.subjectId = subjectId;
            this.pos = pos;
            this.remainingHealth = remainingHealth;
            this.occurredRealMillis = occurredRealMillis;
        }

        /**
         * The distance is three-dimensional and includes Y, so 64 is 8 blocks squared.
         */
        public boolean isFleeing() {
            // Counts as fleeing if the flight ended at least 8 blocks away
            // from the close-call position.
            return flightCaptured && flightEndPos != null
                    && flightEndPos.distSqr(pos) >= 64.0D;
        }

        public double[] flightUnitVector() {
            if (!isFleeing()) return null;
            double dx = flightEndPos.getX() - pos.getX();
            double dz = flightEndPos.getZ() - pos.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            // isFleeing measures in 3D, but the vector is horizontal only. A flight straight up by
            // 10 blocks counts as fleeing yet has no direction here.
            if (len < 0.01D) return null;
            return new double[] { dx / len, dz / len };
        }
    }

    private final List<CloseCall> events = new ArrayList<>();

    /** Cap so the persistent file doesn't grow forever; oldest entries are dropped first. */
    private static final int MAX_EVENTS = 64;
    /** Don't record another close-call within this radius of an existing one — nearby close calls bundle. */
    private static final double DEDUPE_RADIUS_SQ = 16.0D * 16.0D;
    /** Minimum age of a close call before a marker can be placed for it. */
    private static final long PLACEMENT_MATURITY_MILLIS = 48L * 60L * 60L * 1000L;   // 2 days

    /**
     * Record a close call. No-ops if a similar event already exists
     * within 16 blocks for the same subject in the last 24 real-world hours.
     */
    public void record(UUID subjectId, BlockPos pos, float remainingHealth) {
        long now = System.currentTimeMillis();
        long dayAgo = now - (24L * 60L * 60L * 1000L);
        for (CloseCall existing : events) {
            if (!existing.subjectId.equals(subjectId)) continue;
            if (existing.occurredRealMillis < dayAgo) continue;
            // Skips the new call if the same subject already has one from the last 24 hours
            // strictly closer than 16 blocks (distSqr below 256). The existing entry is left
            // unchanged.
            if (existing.pos.distSqr(pos) < DEDUPE_RADIUS_SQ) return;
        }
        events.add(new CloseCall(subjectId, pos, remainingHealth, now));
        while (events.size() > MAX_EVENTS) events.remove(0);
        setDirty();
    }

    /**
     * Pick the oldest close-call that is at least 2 days old and hasn't
     * had a marker placed yet. Returns null if no candidate.
     */
    public CloseCall pickMatureCandidate(UUID subjectId) {
        long now = System.currentTimeMillis();
        CloseCall best = null;
        for (CloseCall c : events) {
            if (c.markerPlaced) continue;
            if (!c.subjectId.equals(subjectId)) continue;
            // Age is measured with the system clock, so it keeps running while the server is
            // offline.
            if (now - c.occurredRealMillis < PLACEMENT_MATURITY_MILLIS) continue;
            if (best == null || c.occurredRealMillis < best.occurredRealMillis) {
                best = c;   // Pick the OLDEST mature uncollected event.
            }
        }
        return best;
    }

    public void markPlaced(CloseCall c) {
        c.markerPlaced = true;
        setDirty();
    }

    public int size() {
        return events.size();
    }

    /** The live events list. */
    public List<CloseCall> getEvents() {
        // Changes made through this list are not marked dirty and may not be saved unless setDirty
        // is called.
        return events;
    }

    /**
     * Pull events that should capture a flight-vector snapshot:
     * they're older than {@code minSecondsAgo}, newer than
     * {@code maxSecondsAgo}, and haven't been captured yet.
     */
    public List<CloseCall> getEventsAwaitingFlightCapture(UUID subjectId, long minSecondsAgo, long maxSecondsAgo) {
        long now = System.currentTimeMillis();
        List<CloseCall> out = new ArrayList<>();
        for (CloseCall c : events) {
            if (c.flightCaptured) continue;
            if (!c.subjectId.equals(subjectId)) continue;
            long ageMillis = now - c.occurredRealMillis;
            // Both window bounds are inclusive and given in seconds.
            if (ageMillis < minSecondsAgo * 1000L) continue;
            if (ageMillis > maxSecondsAgo * 1000L) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * Compute a panic-flee direction vector from all completed flight captures
     * that pass the conjunction-of-evidence gate. Returns null if the data
     * isn't strong enough.
     *
     * <p>Gate: there must be at least {@code minEvents} fleeing events, and
     * at least 70% of their flight vectors must point within a ~45° cone
     * around the mean heading.</p>
     */
    public double[] computePanicDirection(UUID subjectId, int minEvents) {
        List<CloseCall> fleeing = new ArrayList<>();
        for (CloseCall c : events) {
            if (!c.subjectId.equals(subjectId)) continue;
            if (!c.isFleeing()) continue;
            fleeing.add(c);
        }
        if (fleeing.size() < minEvents) return null;

        double sumX = 0.0D;
        double sumZ = 0.0D;
        for (CloseCall c : fleeing) {
            double[] v = c.flightUnitVector();
            // Fleeing entries without a horizontal vector still count toward minEvents and the 70%
            // denominator.
            if (v == null) continue;
            sumX += v[0];
            sumZ += v[1];
        }
        double meanLen = Math.sqrt(sumX * sumX + sumZ * sumZ);
        // Opposite flights cancel out; one east and one west sum to zero, so no direction is
        // returned.
        if (meanLen < 0.01D) return null;
        double meanX = sumX / meanLen;
        double meanZ = sumZ / meanLen;

        // Cone check — ≥70% of events must point within ~45° of the mean.
        final double cosThreshold = 0.7D;
        int alignedCount = 0;
        for (CloseCall c : fleeing) {
            double[] v = c.flightUnitVector();
            if (v == null) continue;
            double dot = v[0] * meanX + v[1] * meanZ;
            if (dot > cosThreshold) alignedCount++;
        }
        // Integer form of aligned / fleeing >= 0.7. With 10 fleeing, 7 must be aligned; with 3
        // fleeing, all 3 must be.
        if (alignedCount * 10 < fleeing.size() * 7) return null;

        return new double[] { meanX, meanZ };
    }

    private static final SavedData.Factory<NexulvorrathCloseCallData> FACTORY = new SavedData.Factory<>(
            NexulvorrathCloseCallData::new,
            NexulvorrathCloseCallData::load,
            null);

    public static NexulvorrathCloseCallData get(ServerLevel level) {
        // Always reads the overworld's storage, so every level shares one instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static NexulvorrathCloseCallData load(CompoundTag tag, HolderLookup.Provider provider) {
        NexulvorrathCloseCallData data = new NexulvorrathCloseCallData();
        ListTag list = tag.getList("events", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            CloseCall c = new CloseCall(
                    t.getUUID("subjectId"),
                    new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z")),
                    t.getFloat("remainingHealth"),
                    t.getLong("occurredRealMillis"));
            c.markerPlaced = t.getBoolean("markerPlaced");
            // Captured state is restored only when the flight position was saved. An entry
            // captured with a null end position loads as uncaptured and becomes eligible for
            // capture again.
            if (t.contains("flightX")) {
                c.flightEndPos = new BlockPos(t.getInt("flightX"), t.getInt("flightY"), t.getInt("flightZ"));
                c.flightCaptured = true;
            }
            data.events.add(c);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (CloseCall c : events) {
            CompoundTag t = new CompoundTag();
            t.putUUID("subjectId", c.subjectId);
            t.putInt("x", c.pos.getX());
            t.putInt("y", c.pos.getY());
            t.putInt("z", c.pos.getZ());
            t.putFloat("remainingHealth", c.remainingHealth);
            t.putLong("occurredRealMillis", c.occurredRealMillis);
            t.putBoolean("markerPlaced", c.markerPlaced);
            if (c.flightCaptured && c.flightEndPos != null) {
                t.putInt("flightX", c.flightEndPos.getX());
                t.putInt("flightY", c.flightEndPos.getY());
                t.putInt("flightZ", c.flightEndPos.getZ());
            }
            list.add(t);
        }
        tag.put("events", list);
        return tag;
    }
}
