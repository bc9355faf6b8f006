/*
 * Keeps per-player behaviour statistics in world save data that persists across restarts. Each
 * observe or record method turns a raw game event into one number and feeds it to a HabitPattern,
 * which keeps a rolling buffer and updates its mean, certainty and shift flags. Query and describe
 * methods read those patterns back through fixed thresholds. The habit map and the last logout and
 * torch positions are written to NBT. Session starts and placement history live only in memory.
 * recordSessionStart must come before recordSessionEnd for a session length to be counted.
 */
package net.selberix.nexulvorrath.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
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
 * Learns recurring player behaviors from real movement and placement data.
 */
public class NexulvorrathHabitData extends SavedData {

    /**
     * Key under which the overworld's data storage files this object.
     */
    private static final String DATA_KEY      = "nexulvorrath_habits";
    /**
     * Most samples a HabitPattern keeps; once full, each new sample drops the oldest.
     */
    private static final int    BUFFER_SIZE   = 64;
    /**
     * computeIfAbsent uses the no-arg constructor when nothing is stored and load when a saved tag
     * exists; the data-fixer type is null.
     */
    public static final Factory<NexulvorrathHabitData> FACTORY =
            new Factory<>(NexulvorrathHabitData::new, NexulvorrathHabitData::load, null);

    /**
     * Always resolves through the server's overworld, so every dimension shares one instance
     * whichever level is passed.
     */
    public static NexulvorrathHabitData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_KEY);
    }

    // -------------------------------------------------------------------------
    // Habit types
    // -------------------------------------------------------------------------

    public enum HabitType {
        /**
         * Sample is the 3D distance between consecutive torches, kept only between 2 and 20
         * blocks.
         */
        TORCH_SPACING,
        /**
         * Sample is session length in minutes, kept only between 5 and 480.
         */
        SESSION_LENGTH,
        /**
         * Sample is 1 minus logout drift over 200 blocks, floored at 0.
         */
        LOGOUT_STABILITY,
        /**
         * Sample is the normalised cross product of two successive horizontal placement steps, in
         * -1..1.
         */
        BUILD_DIRECTION,
        /**
         * Sample is the distance from a chest to the caller-supplied home centre.
         */
        CHEST_PROXIMITY
    }

    // -------------------------------------------------------------------------
    // HabitPattern inner class
    // -------------------------------------------------------------------------

    public static class HabitPattern {
        public final HabitType type;
        /**
         * Samples oldest first, at most BUFFER_SIZE of them.
         */
        public final ArrayDeque<Float> buffer = new ArrayDeque<>();
        public float mean = 0f;
        /**
         * Kept in 0..1 and moved gradually toward a consistency score, so it lags the raw data.
         */
        public float certainty = 0f;
        /**
         * Zero means never observed, which getRecencyScore reports as 0.
         */
        public long lastObservedMillis = 0L;
        public boolean recentlyChanged = false;
        /**
         * Baseline for shift detection; zero means no baseline yet, not a real mean of zero.
         */
        public float previousMean = 0f;
        public long changeDetectedMillis = 0L;

        public HabitPattern(HabitType type) {
            this.type = type;
        }

        /**
         * Exponential decay of time since the last observation, 1 right after an observe call.
         */
        public float getRecencyScore() {
            if (lastObservedMillis == 0L) return 0f;
            long ageMillis = System.currentTimeMillis() - lastObservedMillis;
            // decays to 0.5 at about 14 days
            double halfLifeMillis = 14.0 * 24 * 60 * 60 * 1000;
            // For example, 7 days gives about 0.71 and 28 days gives 0.25.
            return (float) Math.exp(-ageMillis * Math.log(2) / halfLifeMillis);
        }

        /**
         * A recency of 0.3 is reached after about 24 days, so a habit must have been seen within
         * that window to count.
         */
        public boolean isReliable() {
            return certainty >= 0.6f && getRecencyScore() >= 0.3f;
        }

        /**
         * A recency below 0.2 means more than about 32 days since the last sample, so this marks a
         * once-strong habit that has stopped.
         */
        public boolean isAbandoned() {
            return certainty >= 0.7f && getRecencyScore() < 0.2f;
        }

        /**
         * Each call appends one sample, recomputes statistics over the whole buffer, then updates
         * shift state, certainty, baseline, mean and timestamp in that order.
         */
        public void observe(float value) {
            buffer.addLast(value);
            if (buffer.size() > BUFFER_SIZE) {
                buffer.pollFirst();
            }

            // Recompute mean and standard deviation
            float[] arr = toArray();
            // Mean and deviation are computed over every buffered sample, not incrementally.
            float newMean = computeMean(arr);
            float stdDev = computeStdDev(arr, newMean);

            // Change detection: rolling mean differs from stored mean by > 30%
            if (previousMean != 0f && buffer.size() >= 8) {
                // Shift is relative to the baseline's magnitude: with baseline 10 and new mean 14
                // it is 0.4, which flags a change.
                float shift = Math.abs(newMean - previousMean) / Math.abs(previousMean);
                // Once the flag is set, the next call always clears it, because the first branch
                // is skipped while it is set. A shift of 15% or less then keeps the old baseline,
                // and anything larger replaces it.
                if (shift > 0.3f && !recentlyChanged) {
                    recentlyChanged = true;
                    changeDetectedMillis = System.currentTimeMillis();
                } else if (shift <= 0.15f) {
                    recentlyChanged = false;
                } else if (recentlyChanged) {
                    // The shift has held: its mean is the new baseline
                    recentlyChanged = false;
                    previousMean = newMean;
                }
            }

            // Certainty: scale based on coefficient of variation and buffer fill
            if (newMean != 0f) {
                // Coefficient of variation: a spread of 2 around a mean of 10 gives 0.2, so the
                // raw certainty is 0.8.
                float cv = stdDev / Math.abs(newMean);
                float rawCertainty = Math.max(0f, 1f - cv);
                // Reaches full weight at 32 samples. With 16 samples the weight is 0.5, so one
                // step moves certainty 7.5% of the gap, e.g. from 0 to 0.06 toward 0.8.
                float bufferWeight = Math.min(1f, buffer.size() / 32f);
                // Smoothly update certainty — never jump arbitrarily
                certainty += (rawCertainty - certainty) * bufferWeight * 0.15f;
                certainty = Math.max(0f, Math.min(1f, certainty));
            }

            // Update previousMean when buffer is large enough to be reliable
            if (previousMean == 0f && buffer.size() >= 4) {
                previousMean = newMean;
            }

            mean = newMean;
            // Resets the recency score to 1.
            lastObservedMillis = System.currentTimeMillis();
        }

        /**
         * Each call subtracts 0.001 and floors at 0, so 100 calls take 0.7 to 0.6. Recency and
         * mean are untouched.
         */
        public void applyCertaintyDecay() {
            certainty = Math.max(0f, certainty - 0.001f);
        }

        private float[] toArray() {
            float[] arr = new float[buffer.size()];
            int i = 0;
            for (float v : buffer) arr[i++] = v;
            return arr;
        }

        private static float computeMean(float[] arr) {
            if (arr.length == 0) return 0f;
            float sum = 0f;
            for (float v : arr) sum += v;
            return sum / arr.length;
        }

        /**
         * Population deviation (divides by n); fewer than two samples give 0, so one sample has
         * raw certainty 1 but a buffer weight of only 1/32.
         */
        private static float computeStdDev(float[] arr, float mean) {
            if (arr.length < 2) return 0f;
            float sumSq = 0f;
            for (float v : arr) sumSq += (v - mean) * (v - mean);
            return (float) Math.sqrt(sumSq / arr.length);
        }
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private final Map<UUID, Map<HabitType, HabitPattern>> habits = new HashMap<>();
    /**
     * Torch that the next spacing sample is measured from; saved.
     */
    private final Map<UUID, BlockPos> lastTorchPos  = new HashMap<>();
    /**
     * In-memory only; a restart between start and end loses that session's length.
     */
    private final Map<UUID, Long>     sessionStartMillis = new HashMap<>();
    private final Map<UUID, BlockPos> lastLogoutPos  = new HashMap<>();
    public BlockPos getLastLogoutPos(UUID playerId) { return lastLogoutPos.get(playerId); }
    /**
     * This and the next map hold the last two placements for turn detection; not saved.
     */
    private final Map<UUID, BlockPos> prevPlacementPos     = new HashMap<>();
    private final Map<UUID, BlockPos> prevPrevPlacementPos = new HashMap<>();

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private HabitPattern getOrCreate(UUID playerId, HabitType type) {
        // Creates the player's EnumMap and the pattern on demand. Only observe methods call it, so
        // queries never add entries.
        return habits
                .computeIfAbsent(playerId, k -> new EnumMap<>(HabitType.class))
                .computeIfAbsent(type, HabitPattern::new);
    }

    // -------------------------------------------------------------------------
    // Public query API
    // -------------------------------------------------------------------------

    public HabitPattern getHabit(UUID playerId, HabitType type) {
        Map<HabitType, HabitPattern> playerHabits = habits.get(playerId);
        if (playerHabits == null) return null;
        return playerHabits.get(type);
    }

    /**
     * Habits at zero certainty are excluded, so a player with only fresh patterns yields null.
     */
    public HabitPattern getStrongestHabit(UUID playerId) {
        Map<HabitType, HabitPattern> playerHabits = habits.get(playerId);
        if (playerHabits == null) return null;
        return playerHabits.values().stream()
                .filter(h -> h.certainty > 0f)
                .max(Comparator.comparingDouble(h -> h.certainty))
                .orElse(null);
    }

    /**
     * Among abandoned habits, picks the one observed longest ago.
     */
    public HabitPattern getMostAbandonedHabit(UUID playerId) {
        Map<HabitType, HabitPattern> playerHabits = habits.get(playerId);
        if (playerHabits == null) return null;
        return playerHabits.values().stream()
                .filter(HabitPattern::isAbandoned)
                .min(Comparator.comparingDouble(HabitPattern::getRecencyScore))
                .orElse(null);
    }

    /**
     * Among flagged habits, picks the one whose shift was detected last.
     */
    public HabitPattern getMostRecentlyChangedHabit(UUID playerId) {
        Map<HabitType, HabitPattern> playerHabits = habits.get(playerId);
        if (playerHabits == null) return null;
        return playerHabits.values().stream()
                .filter(h -> h.recentlyChanged && h.changeDetectedMillis > 0L)
                .max(Comparator.comparingLong(h -> h.changeDetectedMillis))
                .orElse(null);
    }

    /**
     * Zero-certainty habits neither add nor count: 0.8 and 0.4 average 0.6 whatever the others
     * hold. Returns 0 when none qualify.
     */
    public float getAverageHabitConfidence(UUID playerId) {
        float total = 0f;
        int count = 0;
        for (HabitType type : HabitType.values()) {
            HabitPattern h = getHabit(playerId, type);
            if (h != null && h.certainty > 0f) {
                total += h.certainty;
                count++;
            }
        }
        return count == 0 ? 0f : total / count;
    }

    public List<HabitPattern> getReliableHabits(UUID playerId) {
        Map<HabitType, HabitPattern> playerHabits = habits.get(playerId);
        // Immutable empty list here, otherwise a new mutable list.
        if (playerHabits == null) return List.of();
        List<HabitPattern> result = new ArrayList<>();
        for (HabitPattern h : playerHabits.values()) {
            if (h.isReliable()) result.add(h);
        }
        // Descending by certainty.
        result.sort((a, b) -> Float.compare(b.certainty, a.certainty));
        return result;
    }

    // -------------------------------------------------------------------------
    // Observation methods
    // -------------------------------------------------------------------------

    public void observeTorchPlacement(UUID playerId, BlockPos pos) {
        BlockPos prev = lastTorchPos.get(playerId);
        if (prev != null) {
            // For example, (0,64,0) to (6,64,8) gives 10, which is recorded.
            float distance = (float) Math.sqrt(pos.distSqr(prev));
            if (distance >= 2f && distance <= 20f) {
                getOrCreate(playerId, HabitType.TORCH_SPACING).observe(distance);
                setDirty();
            }
        }
        // Updated even when the distance is out of range, so the next spacing is measured from
        // this torch.
        lastTorchPos.put(playerId, pos.immutable());
    }

    public void recordSessionStart(UUID playerId) {
        // Overwrites any earlier unmatched start.
        sessionStartMillis.put(playerId, System.currentTimeMillis());
    }

    public void recordSessionEnd(UUID playerId, BlockPos logoutPos) {
        // Session length
        Long start = sessionStartMillis.remove(playerId);
        if (start != null) {
            long durationMillis = System.currentTimeMillis() - start;
            // For example, 5,400,000 ms gives 90 minutes.
            float durationMinutes = durationMillis / 60_000f;
            // Ignore sessions shorter than 5 min or longer than 8 hours
            if (durationMinutes >= 5f && durationMinutes <= 480f) {
                getOrCreate(playerId, HabitType.SESSION_LENGTH).observe(durationMinutes);
            }
        }

        // Logout stability
        BlockPos prevLogout = lastLogoutPos.get(playerId);
        if (prevLogout != null && logoutPos != null) {
            float drift = (float) Math.sqrt(logoutPos.distSqr(prevLogout));
            // For example, a 50-block drift gives 0.75, and 200 blocks or more gives 0.
            float stability = Math.max(0f, 1f - (drift / 200f));
            getOrCreate(playerId, HabitType.LOGOUT_STABILITY).observe(stability);
        }
        // A null position keeps the older one as the reference.
        if (logoutPos != null) lastLogoutPos.put(playerId, logoutPos.immutable());
        setDirty();
    }

    public void observeBlockPlacement(UUID playerId, BlockPos pos) {
        // The cross product of the last two horizontal steps gives the turn's sign and size; Y is
        // ignored.
        BlockPos prev = prevPlacementPos.get(playerId);
        BlockPos prevPrev = prevPrevPlacementPos.get(playerId);
        if (prev != null && prevPrev != null) {
            float dx1 = prev.getX() - prevPrev.getX();
            float dz1 = prev.getZ() - prevPrev.getZ();
            float dx2 = pos.getX()  - prev.getX();
            float dz2 = pos.getZ()  - prev.getZ();
            // For example, (0,0) to (5,0) to (5,5) gives 25, normalised to 1.0. Straight runs give
            // 0.
            float cross = dx1 * dz2 - dz1 * dx2;
            // Only counts meaningful turns (not straight lines)
            if (Math.abs(cross) > 2f) {
                // Positive values are what the describe and label methods call clockwise or
                // "right".
                float normalized = Math.max(-1f, Math.min(1f, cross / 20f));
                getOrCreate(playerId, HabitType.BUILD_DIRECTION).observe(normalized);
                setDirty();
            }
        }
        // On the first call both slots get this position, so the second call has a zero first step
        // and records nothing; turns are measured from the third placement on.
        prevPrevPlacementPos.put(playerId, prev != null ? prev : pos.immutable());
        prevPlacementPos.put(playerId, pos.immutable());
    }

    public void observeChestPlacement(UUID playerId, BlockPos pos, BlockPos homeCenter) {
        if (homeCenter == null) return;
        // No range filter here, unlike torch spacing.
        float dist = (float) Math.sqrt(pos.distSqr(homeCenter));
        getOrCreate(playerId, HabitType.CHEST_PROXIMITY).observe(dist);
        setDirty();
    }

    /**
     * One decay step per call for every habit the player has.
     */
    public void applyDailyCertaintyDecay(UUID playerId) {
        Map<HabitType, HabitPattern> playerHabits = habits.get(playerId);
        if (playerHabits == null) return;
        for (HabitPattern h : playerHabits.values()) {
            h.applyCertaintyDecay();
        }
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Describe helpers
    // -------------------------------------------------------------------------

    public String describeTorchSpacing(UUID playerId) {
        HabitPattern h = getHabit(playerId, HabitType.TORCH_SPACING);
        // Requires certainty 0.5, e.g. "torches every 7.5 blocks (certainty: 0.82)".
        if (h == null || h.certainty < 0.5f) return null;
        return String.format("torches every %.1f blocks (certainty: %.2f)", h.mean, h.certainty);
    }

    public String describeBuildDirection(UUID playerId) {
        HabitPattern h = getHabit(playerId, HabitType.BUILD_DIRECTION);
        if (h == null || h.certainty < 0.5f) return null;
        // Means within ±0.1 count as no preference.
        String dir = h.mean > 0.1f ? "clockwise"
                : h.mean < -0.1f ? "counter-clockwise"
                : "no strong preference";
        return String.format("build direction: %s (certainty: %.2f)", dir, h.certainty);
    }

    /** Returns "left", "right", or null. */
    public String getBuildDirectionLabel(UUID playerId) {
        HabitPattern h = getHabit(playerId, HabitType.BUILD_DIRECTION);
        // Stricter than describeBuildDirection: certainty 0.6 and a ±0.15 dead zone, so a mean of
        // 0.12 is clockwise there but null here.
        if (h == null || h.certainty < 0.6f) return null;
        if (h.mean > 0.15f) return "right";
        if (h.mean < -0.15f) return "left";
        return null;
    }

    /** Returns the direction before the recent shift, or null if no shift was detected. */
    public String getPreviousBuildDirectionLabel(UUID playerId) {
        HabitPattern h = getHabit(playerId, HabitType.BUILD_DIRECTION);
        // The baseline still holds the pre-shift mean while the flag is set, since flagging does
        // not replace it.
        if (h == null || !h.recentlyChanged || h.previousMean == 0f) return null;
        if (h.previousMean > 0.15f) return "right";
        if (h.previousMean < -0.15f) return "left";
        return null;
    }

    /**
     * Returns the player's mean session length in minutes, or -1 if no reliable data exists.
     * Requires at least 3 observations before trusting the value.
     */
    public float getMeanSessionLengthMinutes(UUID playerId) {
        HabitPattern h = getHabit(playerId, HabitType.SESSION_LENGTH);
        // Gated on sample count only, not certainty.
        if (h == null || h.buffer.size() < 3) return -1f;
        return h.mean;
    }

    /**
     * Returns a stability score (0–1) for how consistently the player logs out in the same spot.
     * Higher = more settled base / fewer wandering logouts. Returns -1 if no reliable data exists.
     * Requires at least 3 observations before trusting the value.
     */
    public float getLogoutStability(UUID playerId) {
        HabitPattern h = getHabit(playerId, HabitType.LOGOUT_STABILITY);
        if (h == null || h.buffer.size() < 3) return -1f;
        return h.mean;
    }

    // -------------------------------------------------------------------------
    // NBT persistence
    // -------------------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Habits nest as player UUID string, then enum name, then fields; each buffer sample is
        // its own compound under "v".
        CompoundTag habitsTag = new CompoundTag();
        for (Map.Entry<UUID, Map<HabitType, HabitPattern>> playerEntry : habits.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<HabitType, HabitPattern> habitEntry : playerEntry.getValue().entrySet()) {
                HabitPattern h = habitEntry.getValue();
                CompoundTag hTag = new CompoundTag();

                ListTag bufferTag = new ListTag();
                for (float v : h.buffer) {
                    CompoundTag vTag = new CompoundTag();
                    vTag.putFloat("v", v);
                    bufferTag.add(vTag);
                }
                hTag.put("buffer", bufferTag);
                hTag.putFloat("mean", h.mean);
                hTag.putFloat("certainty", h.certainty);
                hTag.putLong("lastObservedMillis", h.lastObservedMillis);
                hTag.putBoolean("recentlyChanged", h.recentlyChanged);
                hTag.putFloat("previousMean", h.previousMean);
                hTag.putLong("changeDetectedMillis", h.changeDetectedMillis);

                // Keyed by constant name, so load matches entries by name.
                playerTag.put(habitEntry.getKey().name(), hTag);
            }
            habitsTag.put(playerEntry.getKey().toString(), playerTag);
        }
        tag.put("habits", habitsTag);

        // lastLogoutPos
        CompoundTag logoutPosTag = new CompoundTag();
        for (Map.Entry<UUID, BlockPos> e : lastLogoutPos.entrySet()) {
            CompoundTag pt = new CompoundTag();
            // Positions are stored as separate x, y, z ints.
            pt.putInt("x", e.getValue().getX());
            pt.putInt("y", e.getValue().getY());
            pt.putInt("z", e.getValue().getZ());
            logoutPosTag.put(e.getKey().toString(), pt);
        }
        tag.put("lastLogoutPos", logoutPosTag);

        // lastTorchPos
        CompoundTag torchPosTag = new CompoundTag();
        for (Map.Entry<UUID, BlockPos> e : lastTorchPos.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.putInt("x", e.getValue().getX());
            pt.putInt("y", e.getValue().getY());
            pt.putInt("z", e.getValue().getZ());
            torchPosTag.put(e.getKey().toString(), pt);
        }
        tag.put("lastTorchPos", torchPosTag);

        return tag;
    }

    private static NexulvorrathHabitData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Builds a fresh instance and fills its maps directly, bypassing the observe methods.
        NexulvorrathHabitData data = new NexulvorrathHabitData();

        if (tag.contains("habits")) {
            CompoundTag habitsTag = tag.getCompound("habits");
            for (String playerIdStr : habitsTag.getAllKeys()) {
                UUID playerId = UUID.fromString(playerIdStr);
                CompoundTag playerTag = habitsTag.getCompound(playerIdStr);
                Map<HabitType, HabitPattern> playerHabits = new EnumMap<>(HabitType.class);

                for (String habitName : playerTag.getAllKeys()) {
                    try {
                        // An unknown name throws IllegalArgumentException, which the catch below
                        // swallows, dropping only that habit.
                        HabitType type = HabitType.valueOf(habitName);
                        CompoundTag hTag = playerTag.getCompound(habitName);
                        HabitPattern h = new HabitPattern(type);

                        if (hTag.contains("buffer")) {
                            // Reads only compound elements, matching how save wrote each sample.
                            ListTag bufferTag = hTag.getList("buffer", Tag.TAG_COMPOUND);
                            for (int i = 0; i < bufferTag.size(); i++) {
                                h.buffer.addLast(bufferTag.getCompound(i).getFloat("v"));
                            }
                        }
                        // Stored statistics are restored as saved, not recomputed from the buffer.
                        h.mean = hTag.getFloat("mean");
                        h.certainty = hTag.getFloat("certainty");
                        h.lastObservedMillis = hTag.getLong("lastObservedMillis");
                        h.recentlyChanged = hTag.getBoolean("recentlyChanged");
                        h.previousMean = hTag.getFloat("previousMean");
                        h.changeDetectedMillis = hTag.getLong("changeDetectedMillis");

                        playerHabits.put(type, h);
                    } catch (IllegalArgumentException ignored) {}
                }

                // The player entry is added even if every habit was skipped.
                data.habits.put(playerId, playerHabits);
            }
        }

        // lastLogoutPos
        if (tag.contains("lastLogoutPos")) {
            CompoundTag logoutPosTag = tag.getCompound("lastLogoutPos");
            for (String playerIdStr : logoutPosTag.getAllKeys()) {
                CompoundTag pt = logoutPosTag.getCompound(playerIdStr);
                // Rebuilt from the saved ints into a new immutable BlockPos.
                data.lastLogoutPos.put(
                        UUID.fromString(playerIdStr),
                        new BlockPos(pt.getInt("x"), pt.getInt("y"), pt.getInt("z"))
                );
            }
        }

        // lastTorchPos
        if (tag.contains("lastTorchPos")) {
            CompoundTag torchPosTag = tag.getCompound("lastTorchPos");
            for (String playerIdStr : torchPosTag.getAllKeys()) {
                CompoundTag pt = torchPosTag.getCompound(playerIdStr);
                data.lastTorchPos.put(
                        UUID.fromString(playerIdStr),
                        new BlockPos(pt.getInt("x"), pt.getInt("y"), pt.getInt("z"))
                );
            }
        }

        return data;
    }
}
