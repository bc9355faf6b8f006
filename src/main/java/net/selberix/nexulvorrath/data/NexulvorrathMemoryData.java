/*
 * Keeps per-world memory of each player's behaviour as saved data on the overworld, so it survives
 * restarts and is shared by every dimension. Recorder methods (chunk visits and interactions,
 * chat, hotbar, chests, placements and a capped event log) change in-memory maps and call
 * setDirty. Query methods derive scores from those maps: a neglect score per chunk, a
 * psychological weight per chunk, and event confidence that decays daily and rises again when a
 * chunk is revisited. Most one-shot or capped effects pair a check method with a mark or record
 * method, which callers must invoke once the effect has run. save writes the stored maps into one
 * CompoundTag, and load builds a fresh instance from it, leaving any missing section empty.
 */
package net.selberix.nexulvorrath.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.selberix.nexulvorrath.filesystem.NexulvorrathTimeDislocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All state is held in plain HashMap and HashSet fields with no locking. Per-player maps are keyed
 * by the player's UUID, except the pet maps, which are keyed by the pet's UUID. A handful of long
 * timestamps are world-wide rather than per player, and each of them uses 0 to mean "not yet set".
 */
public class NexulvorrathMemoryData extends SavedData {

    /**
     * Name of the entry in the overworld's data storage. Changing it makes existing worlds find
     * nothing under the new name, so they start from a fresh empty instance.
     */
    private static final String DATA_KEY = "nexulvorrath_player_memory";

    /**
     * Factory handed to computeIfAbsent. The no-argument constructor creates empty state for a new
     * world, load rebuilds the state from disk, and null means no data-fixer type is applied to
     * the stored tag.
     */
    public static final Factory<NexulvorrathMemoryData> FACTORY = new Factory<>(
            NexulvorrathMemoryData::new,
            NexulvorrathMemoryData::load,
            null
    );

    /**
     * Immutable record of when and where something happened: game time, wall-clock millis, block
     * coordinates and a free-form extra string. It is used for first-occurrence milestones and for
     * the farthest-placement record.
     */
    public static class Milestone {
        public final long gameTime;
        public final long realTimeMillis;
        public final int x;
        public final int y;
        public final int z;
        public final String extra;

        /**
         * Stamps realTimeMillis with the current wall clock, so it suits new observations only.
         * load uses the six-argument form instead, so the stored time is kept.
         */
        public Milestone(long gameTime, int x, int y, int z, String extra) {
            this.gameTime = gameTime;
            this.realTimeMillis = System.currentTimeMillis();
            this.x = x;
            this.y = y;
            this.z = z;
            this.extra = extra;
        }

        /**
         * Restores every field exactly as given. load passes 0 for realTimeMillis when an older
         * milestone entry lacks that field.
         */
        public Milestone(long gameTime, long realTimeMillis, int x, int y, int z, String extra) {
            this.gameTime = gameTime;
            this.realTimeMillis = realTimeMillis;
            this.x = x;
            this.y = y;
            this.z = z;
            this.extra = extra;
        }

        /**
         * Copies the three coordinates out of pos, so later changes to a mutable BlockPos cannot
         * alter the milestone.
         */
        public Milestone(long gameTime, BlockPos pos, String extra) {
            this(gameTime, pos.getX(), pos.getY(), pos.getZ(), extra);
        }
    }

    /**
     * One flat map covers all players because each key is the composite string built by key().
     */
    private final Map<String, Milestone> milestones = new HashMap<>();

    /**
     * Visit counts per player per chunk, keyed by ChunkPos.toLong(). These counts decide the home
     * chunk, the decay tiers and the interaction-deficit score. Their key set is also the
     * candidate list for both top-N chunk rankings.
     */
    private final Map<UUID, Map<Long, Integer>> chunkTallies = new HashMap<>();

    /**
     * Wall-clock millis of each chunk's latest visit. recordChunkVisit keeps this map in step with
     * chunkTallies.
     */
    private final Map<UUID, Map<Long, Long>> chunkLastVisitMillis = new HashMap<>();

    /**
     * Interaction counts per chunk. A zero count is what makes a visit count as a passthrough, and
     * what adds the interaction-deficit part of the neglect score.
     */
    private final Map<UUID, Map<Long, Integer>> chunkInteractionCounts = new HashMap<>();

    /**
     * Each player's chat lines in arrival order, oldest first.
     */
    private final Map<UUID, List<String>> chatHistory = new HashMap<>();
    /**
     * Each call adds one message and removes at most one, so once full the list stays at exactly
     * this size.
     */
    private static final int MAX_CHAT_HISTORY_PER_PLAYER = 200;

    /**
     * Uses of the mirroring effect per player. canUseMirroring allows it while the count is below
     * the cap, so three uses in all.
     */
    private final Map<UUID, Integer> mirroringUseCount = new HashMap<>();
    private static final int MAX_MIRRORING_USES = 3;

    /**
     * Zero means unset. ensureWorldFirstSeenTimeSet fills it once, and logEvent also hands it to
     * the time dislocation step.
     */
    private long worldFirstSeenRealTimeMillis = 0L;

    /**
     * Players who already received the witness monument. Being a set, marking the same player
     * twice keeps a single entry.
     */
    private final Set<UUID> witnessMonumentPlaced = new HashSet<>();

    /**
     * Always reads from the overworld's storage, whatever level is passed, so all dimensions share
     * one instance. computeIfAbsent creates and registers an empty instance on first use.
     */
    public static NexulvorrathMemoryData get(ServerLevel serverLevel) {
        return serverLevel.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_KEY);
    }

    /**
     * Builds the player id, a colon, then the milestone name. save writes this exact string and
     * load reads it back as is, so changing the format would leave saved milestones unreachable.
     */
    private static String key(UUID playerId, String milestoneKey) {
        return playerId + ":" + milestoneKey;
    }

    /**
     * Keeps only the first record per player and key. A repeat call returns before touching the
     * map or the dirty flag, so the original time and position stay.
     */
    public void recordFirstOccurrence(UUID playerId, String milestoneKey, long gameTime, BlockPos pos, String extra) {
        String fullKey = key(playerId, milestoneKey);
        if (milestones.containsKey(fullKey)) return;
        milestones.put(fullKey, new Milestone(gameTime, pos, extra));
        setDirty();
    }

    public boolean hasMilestone(UUID playerId, String milestoneKey) {
        return milestones.containsKey(key(playerId, milestoneKey));
    }

    /**
     * Returns null when the milestone was never recorded for this player.
     */
    public Milestone getMilestone(UUID playerId, String milestoneKey) {
        return milestones.get(key(playerId, milestoneKey));
    }

    /**
     * merge with Integer::sum starts a new chunk at 1 and adds 1 on each later call. The visit
     * time is overwritten on every call, so it always holds the most recent visit.
     */
    public void recordChunkVisit(UUID playerId, ChunkPos chunkPos) {
        long packedChunk = chunkPos.toLong();
        chunkTallies.computeIfAbsent(playerId, k -> new HashMap<>())
                .merge(packedChunk, 1, Integer::sum);
        chunkLastVisitMillis.computeIfAbsent(playerId, k -> new HashMap<>())
                .put(packedChunk, System.currentTimeMillis());
        setDirty();
    }

    /**
     * Picks the chunk with the highest visit tally, or returns null when the player has no visits.
     * When tallies are equal, the winner depends on HashMap iteration order. orElseThrow cannot
     * fire, because emptiness is checked first.
     */
    public ChunkPos getHomeChunk(UUID playerId) {
        Map<Long, Integer> tallies = chunkTallies.get(playerId);
        if (tallies == null || tallies.isEmpty()) return null;

        long bestChunk = tallies.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElseThrow();

        return new ChunkPos(bestChunk);
    }

    /**
     * Returns 0 for an unknown player, through the empty Map.of fallback, and 0 for an unvisited
     * chunk.
     */
    public int getChunkVisitTally(UUID playerId, ChunkPos chunkPos) {
        return chunkTallies.getOrDefault(playerId, Map.of()).getOrDefault(chunkPos.toLong(), 0);
    }

    /**
     * Counts interactions only. It leaves the visit tally and the last-visit time untouched.
     */
    public void recordChunkInteraction(UUID playerId, ChunkPos chunkPos) {
        long packedChunk = chunkPos.toLong();
        chunkInteractionCounts.computeIfAbsent(playerId, k -> new HashMap<>())
                .merge(packedChunk, 1, Integer::sum);
        setDirty();
    }

    /**
     * Sums three parts into a score from 0 to 150: time since the last visit (up to 100), distance
     * from the home chunk (up to 30) and an interaction deficit (up to 20). Example: a last visit
     * 3.5 days ago gives 25, a chunk 25 chunks from home gives 15, and ten visits without
     * interaction give 5, for a total of 45.
     */
    public float getNeglectScore(UUID playerId, ChunkPos chunk) {
        long packed = chunk.toLong();
        ChunkPos homeChunk = getHomeChunk(playerId);
        Map<Long, Long> lastVisits = chunkLastVisitMillis.get(playerId);

        float timeScore = 0;
        if (lastVisits != null && lastVisits.containsKey(packed)) {
            long lastVisitMillis = lastVisits.get(packed);
            long millisSinceVisit = System.currentTimeMillis() - lastVisitMillis;
            long sevenDays = 7L * 24 * 60 * 60 * 1000;
            // Float division keeps fractions of a week. Seven days away gives 50, and anything
            // past fourteen days is clamped to 100.
            timeScore = Math.min(100.0f, (float) millisSinceVisit / sevenDays * 50.0f);
        } else {
            // A chunk with no recorded visit gets the full 100 from this part alone, which already
            // clears the dormant threshold of 60.
            timeScore = 100.0f;
        }

        float distanceScore = 0;
        // With no home chunk, which means no visits at all, the distance part stays 0.
        if (homeChunk != null) {
            // Euclidean distance in chunk units. A chunk 30 chunks east and 40 south of home is 50
            // away, which gives the full 30.
            double chunkDist = Math.sqrt(Math.pow(chunk.x - homeChunk.x, 2) + Math.pow(chunk.z - homeChunk.z, 2));
            distanceScore = Math.min(30.0f, (float)(chunkDist / 50.0) * 30.0f);
        }

        float interactionDeficitScore = 0;
        Map<Long, Integer> tallies = chunkTallies.get(playerId);
        if (tallies != null && tallies.containsKey(packed)) {
            int visits = tallies.get(packed);
            Map<Long, Integer> interactions = chunkInteractionCounts.get(playerId);
            int interacts = (interactions != null) ? interactions.getOrDefault(packed, 0) : 0;
            // Only chunks that were visited but never interacted with score here. Each visit adds
            // 0.5, so 40 or more visits reach the cap of 20.
            if (visits > 0 && interacts == 0) {
                interactionDeficitScore = Math.min(20.0f, visits * 0.5f);
            }
        }

        return timeScore + distanceScore + interactionDeficitScore;
    }

    /**
     * Ranks only chunks the player has visited, most neglected first, and returns at most count of
     * them. Each comparison recomputes both scores against the current clock. count must not be
     * negative, since Stream.limit rejects negative sizes.
     */
    public List<ChunkPos> getTopNeglectedChunks(UUID playerId, int count) {
        Map<Long, Integer> tallies = chunkTallies.get(playerId);
        if (tallies == null || tallies.isEmpty()) return List.of();

        return tallies.keySet().stream()
                .map(ChunkPos::new)
                .sorted((a, b) -> Float.compare(getNeglectScore(playerId, b), getNeglectScore(playerId, a)))
                .limit(count)
                .collect(Collectors.toList());
    }

    /**
     * The threshold is 60. A never-visited chunk always qualifies. A visited chunk qualifies from
     * time alone after 8.4 days away (8.4 / 7 × 50 = 60), or sooner when distance and interaction
     * deficit add to the score.
     */
    public boolean isDormantZone(UUID playerId, ChunkPos chunk) {
        return getNeglectScore(playerId, chunk) >= 60.0f;
    }

    /**
     * Blends four factors, each from 0 to 1, into a weight from 0 to 1. The factors are: how many
     * logged events lie near the chunk, how well tended the chunk is, how many faded events lie
     * near it, and how far many events coincide with current neglect. A weighted sum combines
     * them, then the result is clamped.
     */
    public float getChunkPsychologicalWeight(UUID playerId, ChunkPos chunk) {
        List<LoggedEvent> log = eventLog.get(playerId);
        int nearbyEvents = 0;
        if (log != null) {
            for (LoggedEvent e : log) {
                // Events store only block coordinates, so each event's chunk is derived again
                // here.
                ChunkPos eventChunk = new ChunkPos(new BlockPos(e.x, e.y, e.z));
                // Chebyshev distance in chunks, so every event inside the 3×3 block of chunks
                // centred on the target counts as nearby.
                int chunkDist = Math.max(Math.abs(eventChunk.x - chunk.x), Math.abs(eventChunk.z - chunk.z));
                if (chunkDist <= 1) nearbyEvents++;
            }
        }
        // Five or more nearby events saturate this factor at 1.
        float eventDensity = Math.min(1.0f, nearbyEvents / 5.0f);

        // Dividing by 150, the neglect maximum, maps the score into 0 to 1. The inverse is high
        // for chunks the player keeps visiting.
        float neglect = getNeglectScore(playerId, chunk) / 150.0f;
        float neglectInverse = 1.0f - Math.min(1.0f, neglect);

        int distortableHere = 0;
        if (log != null) {
            for (LoggedEvent e : log) {
                // Same 3×3 area, but counts only events whose confidence has fallen below 0.3, the
                // same threshold getDistortableEvents uses.
                if (e.confidenceScore < 0.3f) {
                    ChunkPos eChunk = new ChunkPos(new BlockPos(e.x, e.y, e.z));
                    if (Math.abs(eChunk.x - chunk.x) <= 1 && Math.abs(eChunk.z - chunk.z) <= 1) {
                        distortableHere++;
                    }
                }
            }
        }
        // Three such faded events saturate this factor at 1.
        float contradictionDensity = Math.min(1.0f, distortableHere / 3.0f);

        // High only when a chunk holds many events but is now neglected.
        float familiarityMismatch = eventDensity * neglect;

        // The weights sum to 1.0. Example: five nearby events give 1.0, a neglect score of 75
        // gives 0.5 with an inverse of 0.5, and three faded events give 1.0. That yields 0.35 +
        // 0.125 + 0.20 + 0.10 = 0.775.
        return Math.max(0.0f, Math.min(1.0f,
            eventDensity * 0.35f
            + neglectInverse * 0.25f
            + contradictionDensity * 0.20f
            + familiarityMismatch * 0.20f));
    }

    /**
     * Same ranking as getTopNeglectedChunks, but ordered by psychological weight, highest first.
     * Each comparison rescans the whole event log twice for both chunks.
     */
    public List<ChunkPos> getTopWeightedChunks(UUID playerId, int count) {
        Map<Long, Integer> tallies = chunkTallies.get(playerId);
        if (tallies == null || tallies.isEmpty()) return List.of();

        return tallies.keySet().stream()
                .map(ChunkPos::new)
                .sorted((a, b) -> Float.compare(
                        getChunkPsychologicalWeight(playerId, b),
                        getChunkPsychologicalWeight(playerId, a)))
                .limit(count)
                .collect(Collectors.toList());
    }

    /**
     * Counts, per chunk, the passes recorded while the player had no interactions in that chunk.
     */
    private final Map<UUID, Map<Long, Integer>> chunkPassthroughCount = new HashMap<>();

    /**
     * Counts a pass only while the chunk has zero recorded interactions. After the first
     * interaction, later passes stop counting but earlier counts remain. setDirty runs only when a
     * count actually changes.
     */
    public void recordChunkPassthrough(UUID playerId, ChunkPos chunk) {
        long packed = chunk.toLong();
        Map<Long, Integer> interactions = chunkInteractionCounts.get(playerId);
        int interacts = (interactions != null) ? interactions.getOrDefault(packed, 0) : 0;
        if (interacts == 0) {
            chunkPassthroughCount.computeIfAbsent(playerId, k -> new HashMap<>())
                    .merge(packed, 1, Integer::sum);
            setDirty();
        }
    }

    /**
     * Lifetime torch rotations per player. The limit is public so callers can compare against it;
     * nothing in this class checks the count against the limit.
     */
    private final Map<UUID, Integer> torchRotationLifetimeCount = new HashMap<>();
    public static final int MAX_TORCH_ROTATIONS_LIFETIME = 3;

    public int getTorchRotationLifetimeCount(UUID playerId) {
        return torchRotationLifetimeCount.getOrDefault(playerId, 0);
    }

    /**
     * Returns the count after incrementing, so a caller can test it against
     * MAX_TORCH_ROTATIONS_LIFETIME in one step.
     */
    public int incrementTorchRotationLifetimeCount(UUID playerId) {
        int newCount = torchRotationLifetimeCount.getOrDefault(playerId, 0) + 1;
        torchRotationLifetimeCount.put(playerId, newCount);
        setDirty();
        return newCount;
    }

    public int getChunkPassthroughCount(UUID playerId, ChunkPos chunk) {
        Map<Long, Integer> counts = chunkPassthroughCount.get(playerId);
        return counts != null ? counts.getOrDefault(chunk.toLong(), 0) : 0;
    }

    /**
     * Only chunks passed through at least five times qualify; they are sorted by count, highest
     * first, then trimmed. Example: counts {A:7, B:3, C:5} with count 2 give A then C, and B is
     * filtered out.
     */
    public List<ChunkPos> getTopAvoidedChunks(UUID playerId, int count) {
        Map<Long, Integer> counts = chunkPassthroughCount.get(playerId);
        if (counts == null || counts.isEmpty()) return List.of();
        return counts.entrySet().stream()
                .filter(e -> e.getValue() >= 5)
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(count)
                .map(e -> new ChunkPos(e.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * Each opened chest position is packed into one long, so a set lookup tells whether this
     * player has opened that chest.
     */
    private final Map<UUID, Set<Long>> openedChestPositions = new HashMap<>();

    public void recordChestOpened(UUID playerId, BlockPos pos) {
        // x in the low 26 bits, y in the next 12, z in the top 26
        long packed = ((long)(pos.getX() & 0x3FFFFFF))
                | ((long)(pos.getY() & 0xFFF) << 26)
                | ((long)(pos.getZ() & 0x3FFFFFF) << 38);
        // Adding a position already in the set leaves the set unchanged, though setDirty still
        // runs.
        openedChestPositions.computeIfAbsent(playerId, k -> new HashSet<>()).add(packed);
        setDirty();
    }

    public boolean hasOpenedChest(UUID playerId, BlockPos pos) {
        Set<Long> opened = openedChestPositions.get(playerId);
        if (opened == null) return false;
        // Must pack exactly as recordChestOpened does, or lookups would miss recorded chests.
        // Negative coordinates keep only their masked low bits, and the same position still maps
        // to the same key.
        long packed = ((long)(pos.getX() & 0x3FFFFFF))
                | ((long)(pos.getY() & 0xFFF) << 26)
                | ((long)(pos.getZ() & 0x3FFFFFF) << 38);
        return opened.contains(packed);
    }

    /**
     * Per player and per hotbar slot 0 to 8: the wall-clock time the slot's contents last changed,
     * and the item recorded there.
     */
    private final Map<UUID, Map<Integer, Long>> hotbarSlotLastChanged = new HashMap<>();
    private final Map<UUID, Map<Integer, String>> hotbarSlotLastItem = new HashMap<>();

    /**
     * Compares the nine hotbar slots against the last snapshot. Only slots whose item differs get
     * a new item and a new timestamp.
     */
    public void updateHotbarSnapshot(UUID playerId, net.minecraft.world.entity.player.Player player) {
        Map<Integer, Long> lastChanged = hotbarSlotLastChanged.computeIfAbsent(playerId, k -> new HashMap<>());
        Map<Integer, String> lastItem = hotbarSlotLastItem.computeIfAbsent(playerId, k -> new HashMap<>());
        long now = System.currentTimeMillis();
        boolean dirty = false;
        for (int slot = 0; slot < 9; slot++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(slot);
            // An empty stack is stored as an empty string. Only the item's string form is
            // compared, so a change in stack size alone is not a change.
            String itemId = stack.isEmpty() ? "" : stack.getItem().toString();
            // On the first snapshot every slot has no previous value, so all nine slots are
            // stamped with the same time.
            String prev = lastItem.getOrDefault(slot, null);
            if (prev == null || !prev.equals(itemId)) {
                lastItem.put(slot, itemId);
                lastChanged.put(slot, now);
                dirty = true;
            }
        }
        // One setDirty for the whole pass, and only if at least one slot changed.
        if (dirty) setDirty();
    }

    /**
     * Returns the non-empty slot whose contents have gone longest without changing. It returns -1
     * if there is no snapshot or every slot is empty. The comparison is strict, so on equal times
     * the lower slot number wins.
     */
    public int getLongestUnusedHotbarSlot(UUID playerId) {
        Map<Integer, Long> lastChanged = hotbarSlotLastChanged.get(playerId);
        Map<Integer, String> lastItem = hotbarSlotLastItem.get(playerId);
        if (lastChanged == null || lastItem == null) return -1;
        long oldestMillis = Long.MAX_VALUE;
        int oldestSlot = -1;
        for (int slot = 0; slot < 9; slot++) {
            String item = lastItem.getOrDefault(slot, "");
            if (item.isEmpty()) continue;
            // A missing timestamp counts as Long.MAX_VALUE, which can never beat oldestMillis, so
            // such a slot is never picked.
            long changed = lastChanged.getOrDefault(slot, Long.MAX_VALUE);
            if (changed < oldestMillis) {
                oldestMillis = changed;
                oldestSlot = slot;
            }
        }
        return oldestSlot;
    }

    /**
     * Returns 0 when nothing is known for the player or slot, the same value as for a slot that
     * changed this instant.
     */
    public long getHotbarSlotAgeMillis(UUID playerId, int slot) {
        Map<Integer, Long> lastChanged = hotbarSlotLastChanged.get(playerId);
        if (lastChanged == null) return 0L;
        Long changed = lastChanged.get(slot);
        if (changed == null) return 0L;
        return System.currentTimeMillis() - changed;
    }

    /**
     * Returns an empty string both for unknown slots and for slots recorded as empty.
     */
    public String getHotbarSlotItem(UUID playerId, int slot) {
        Map<Integer, String> lastItem = hotbarSlotLastItem.get(playerId);
        if (lastItem == null) return "";
        return lastItem.getOrDefault(slot, "");
    }

    /**
     * Zero marks "unset", so only the first call stamps the time and later calls change nothing.
     */
    public void ensureWorldFirstSeenTimeSet() {
        if (worldFirstSeenRealTimeMillis == 0L) {
            worldFirstSeenRealTimeMillis = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * Returns 0 until ensureWorldFirstSeenTimeSet has run.
     */
    public long getRealMillisSinceWorldFirstSeen() {
        if (worldFirstSeenRealTimeMillis == 0L) return 0;
        return System.currentTimeMillis() - worldFirstSeenRealTimeMillis;
    }

    public boolean isWitnessMonumentPlaced(UUID playerId) {
        return witnessMonumentPlaced.contains(playerId);
    }

    public void markWitnessMonumentPlaced(UUID playerId) {
        witnessMonumentPlaced.add(playerId);
        setDirty();
    }

    /**
     * Appends the message, then drops the oldest once the list exceeds 200, so the newest 200 are
     * kept.
     */
    public void recordChatMessage(UUID playerId, String message) {
        List<String> history = chatHistory.computeIfAbsent(playerId, k -> new ArrayList<>());
        history.add(message);
        if (history.size() > MAX_CHAT_HISTORY_PER_PLAYER) {
            // Removing index 0 shifts the whole ArrayList, a cost bounded by the 200-entry cap.
            history.remove(0);
        }
        setDirty();
    }

    /**
     * Picks uniformly from the stored history, or returns null when there is none; callers must
     * handle null.
     */
    public String getRandomPastChatMessage(UUID playerId, RandomSource random) {
        List<String> history = chatHistory.get(playerId);
        if (history == null || history.isEmpty()) return null;
        return history.get(random.nextInt(history.size()));
    }

    public boolean canUseMirroring(UUID playerId) {
        return mirroringUseCount.getOrDefault(playerId, 0) < MAX_MIRRORING_USES;
    }

    /**
     * merge starts an unseen player at 1. Recording is separate from canUseMirroring, so the
     * caller checks first and records after the effect fires.
     */
    public void recordMirroringUse(UUID playerId) {
        mirroringUseCount.merge(playerId, 1, Integer::sum);
        setDirty();
    }

    /**
     * Recent placement positions per player, capped at 300, plus the game time of the latest
     * placement. save does not write either map, so both start empty after each load.
     */
    private final Map<UUID, List<BlockPos>> recentPlacements = new HashMap<>();
    private final Map<UUID, Long> lastPlacementGameTime = new HashMap<>();

    public void recordRecentPlacement(UUID playerId, BlockPos pos, long gameTime) {
        List<BlockPos> placements = recentPlacements.computeIfAbsent(playerId, k -> new ArrayList<>());
        // Stores an immutable copy, so a mutable position the caller reuses cannot alter the list.
        placements.add(pos.immutable());
        // Drops the oldest entry once the list passes 300, keeping the newest 300.
        if (placements.size() > 300) {
            placements.remove(0);
        }
        lastPlacementGameTime.put(playerId, gameTime);
    }

    /**
     * Returns the stored list itself when the player has entries, so caller changes affect the
     * stored state. The empty fallback cannot be modified.
     */
    public List<BlockPos> getRecentPlacements(UUID playerId) {
        return recentPlacements.getOrDefault(playerId, Collections.emptyList());
    }

    public void clearRecentPlacements(UUID playerId) {
        recentPlacements.remove(playerId);
    }

    /**
     * Null when the player has placed nothing since the last load.
     */
    public Long getLastPlacementGameTime(UUID playerId) {
        return lastPlacementGameTime.get(playerId);
    }

    /**
     * Structure copy is allowed while the count is below 2, so two uses per player.
     */
    private final Map<UUID, Integer> structureCopyUseCount = new HashMap<>();
    private static final int MAX_STRUCTURE_COPY_USES = 2;

    public boolean canUseStructureCopy(UUID playerId) {
        return structureCopyUseCount.getOrDefault(playerId, 0) < MAX_STRUCTURE_COPY_USES;
    }

    public void recordStructureCopyUse(UUID playerId) {
        structureCopyUseCount.merge(playerId, 1, Integer::sum);
        setDirty();
    }

    /**
     * Impossible observation is allowed while the count is below 3.
     */
    private final Map<UUID, Integer> impossibleObservationUseCount = new HashMap<>();
    private static final int MAX_IMPOSSIBLE_OBSERVATION_USES = 3;

    public boolean canUseImpossibleObservation(UUID playerId) {
        return impossibleObservationUseCount.getOrDefault(playerId, 0) < MAX_IMPOSSIBLE_OBSERVATION_USES;
    }

    public void recordImpossibleObservationUse(UUID playerId) {
        impossibleObservationUseCount.merge(playerId, 1, Integer::sum);
        setDirty();
    }

    /**
     * The farthest qualifying placement per player, measured from the home chunk.
     */
    private final Map<UUID, Milestone> farthestPlacement = new HashMap<>();

    /**
     * Replaces the stored record only when the new block is both farther from the home chunk than
     * the current record and more than 100 blocks away. With no home chunk it does nothing.
     */
    public void considerFarthestPlacement(UUID playerId, BlockPos pos, net.minecraft.world.level.ChunkPos homeChunk, long gameTime) {
        if (homeChunk == null) return;
        // Measures to the centre of the home chunk at the block's own height, so only horizontal
        // distance counts.
        double distSq = pos.distSqr(homeChunk.getMiddleBlockPosition(pos.getY()));
        Milestone existing = farthestPlacement.get(playerId);
        // The stored record is measured again against the current home chunk, which can move as
        // visit tallies change. A value of -1 lets the first qualifying placement win.
        double existingDistSq = existing == null ? -1 : new BlockPos(existing.x, existing.y, existing.z)
                .distSqr(homeChunk.getMiddleBlockPosition(existing.y));
        // 10000 is 100 squared. A block 150 blocks east of the home centre (22500) qualifies; one
        // 80 blocks away (6400) does not.
        if (distSq > existingDistSq && distSq > 10000) {
            // The extra string is left empty; save does not write it, and load restores it as
            // empty.
            farthestPlacement.put(playerId, new Milestone(gameTime, pos, ""));
            setDirty();
        }
    }

    public Milestone getFarthestPlacement(UUID playerId) {
        return farthestPlacement.get(playerId);
    }

    /**
     * Players who already received the catalog room; each entry is a one-shot flag.
     */
    private final Set<UUID> catalogRoomPlaced = new HashSet<>();

    public boolean isCatalogRoomPlaced(UUID playerId) {
        return catalogRoomPlaced.contains(playerId);
    }

    public void markCatalogRoomPlaced(UUID playerId) {
        catalogRoomPlaced.add(playerId);
        setDirty();
    }

    private final Set<UUID> simultaneousStaringUsed = new HashSet<>();

    public boolean isSimultaneousStaringUsed(UUID playerId) {
        return simultaneousStaringUsed.contains(playerId);
    }

    public void markSimultaneousStaringUsed(UUID playerId) {
        simultaneousStaringUsed.add(playerId);
        setDirty();
    }

    /**
     * Keyed by the pet's UUID, not the player's. Original names and the renamed flag are kept
     * separately.
     */
    private final Map<UUID, String> petOriginalNames = new HashMap<>();
    private final Set<UUID> petsRenamed = new HashSet<>();

    /**
     * putIfAbsent keeps the first name recorded, so later calls cannot overwrite it; setDirty runs
     * either way.
     */
    public void recordPetOriginalName(UUID petId, String name) {
        petOriginalNames.putIfAbsent(petId, name);
        setDirty();
    }

    public String getPetOriginalName(UUID petId) {
        return petOriginalNames.get(petId);
    }

    public boolean isPetRenamed(UUID petId) {
        return petsRenamed.contains(petId);
    }

    public void markPetRenamed(UUID petId) {
        petsRenamed.add(petId);
        setDirty();
    }

    /**
     * Causal attack is allowed while the count is below 4.
     */
    private final Map<UUID, Integer> causalAttackUseCount = new HashMap<>();
    private static final int MAX_CAUSAL_ATTACK_USES = 4;

    public boolean canUseCausalAttack(UUID playerId) {
        return causalAttackUseCount.getOrDefault(playerId, 0) < MAX_CAUSAL_ATTACK_USES;
    }

    public void recordCausalAttackUse(UUID playerId) {
        causalAttackUseCount.merge(playerId, 1, Integer::sum);
        setDirty();
    }

    /**
     * World-wide start time, with 0 meaning unset, alongside per-player one-shot flags for the
     * model violation effect.
     */
    private long nightOnlyPatternStartMillis = 0L;
    private final Set<UUID> modelViolationUsed = new HashSet<>();

    /**
     * Only the first call stamps the time; later calls leave it alone.
     */
    public void ensureNightPatternStartSet() {
        if (nightOnlyPatternStartMillis == 0L) {
            nightOnlyPatternStartMillis = System.currentTimeMillis();
            setDirty();
        }
    }

    public long getMillisSinceNightPatternStart() {
        if (nightOnlyPatternStartMillis == 0L) return 0;
        return System.currentTimeMillis() - nightOnlyPatternStartMillis;
    }

    public boolean isModelViolationUsed(UUID playerId) {
        return modelViolationUsed.contains(playerId);
    }

    public void markModelViolationUsed(UUID playerId) {
        modelViolationUsed.add(playerId);
        setDirty();
    }

    /**
     * Wall-clock time of the latest effect per player, plus the one-shot flag for false
     * reassurance.
     */
    private final Map<UUID, Long> lastEffectRealMillis = new HashMap<>();
    private final Set<UUID> falseReassuranceUsed = new HashSet<>();

    /**
     * Overwrites any earlier time, so the map always holds the most recent effect.
     */
    public void noteEffectFired(UUID playerId) {
        lastEffectRealMillis.put(playerId, System.currentTimeMillis());
        setDirty();
    }

    /**
     * Returns 0 when no effect has fired yet, the same value as for an effect that fired this
     * instant.
     */
    public long getRealMillisSinceLastEffect(UUID playerId) {
        Long last = lastEffectRealMillis.get(playerId);
        if (last == null) return 0;
        return System.currentTimeMillis() - last;
    }

    public boolean isFalseReassuranceUsed(UUID playerId) {
        return falseReassuranceUsed.contains(playerId);
    }

    public void markFalseReassuranceUsed(UUID playerId) {
        falseReassuranceUsed.add(playerId);
        setDirty();
    }

    /**
     * A pending message and its game time are kept in two parallel maps that are always written
     * and cleared together.
     */
    private final Map<UUID, String> pendingIntentionMessage = new HashMap<>();
    private final Map<UUID, Long> pendingIntentionGameTime = new HashMap<>();
    private final Set<UUID> temporalAttackUsed = new HashSet<>();

    /**
     * Ignored once the temporal attack has been used, or while another intention is pending. The
     * first pending message therefore stays until markTemporalAttackUsed clears it.
     */
    public void recordPendingIntention(UUID playerId, String message, long gameTime) {
        if (temporalAttackUsed.contains(playerId)) return;
        if (pendingIntentionMessage.containsKey(playerId)) return;
        pendingIntentionMessage.put(playerId, message);
        pendingIntentionGameTime.put(playerId, gameTime);
        setDirty();
    }

    public String getPendingIntention(UUID playerId) {
        return pendingIntentionMessage.get(playerId);
    }

    public Long getPendingIntentionGameTime(UUID playerId) {
        return pendingIntentionGameTime.get(playerId);
    }

    public boolean isTemporalAttackUsed(UUID playerId) {
        return temporalAttackUsed.contains(playerId);
    }

    /**
     * Clears the pending intention together with marking the attack used. From then on
     * recordPendingIntention refuses new messages, so none can pile up.
     */
    public void markTemporalAttackUsed(UUID playerId) {
        temporalAttackUsed.add(playerId);
        pendingIntentionMessage.remove(playerId);
        pendingIntentionGameTime.remove(playerId);
        setDirty();
    }

    private final Set<UUID> diaryPlaced = new HashSet<>();

    public boolean isDiaryPlaced(UUID playerId) {
        return diaryPlaced.contains(playerId);
    }

    public void markDiaryPlaced(UUID playerId) {
        diaryPlaced.add(playerId);
        setDirty();
    }

    /**
     * Placed flags and positions for six structure kinds. Only the position maps are saved; load
     * rebuilds each placed set from its map's keys.
     */
    private final Set<UUID> cabinPlaced = new HashSet<>();
    private final Set<UUID> shelterPlaced = new HashSet<>();
    private final Set<UUID> foundationPlaced = new HashSet<>();
    private final Set<UUID> observatoryPlaced = new HashSet<>();
    private final Set<UUID> chapelPlaced = new HashSet<>();
    private final Set<UUID> outpostPlaced = new HashSet<>();
    private final Map<UUID, BlockPos> cabinPosMap = new HashMap<>();
    private final Map<UUID, BlockPos> shelterPosMap = new HashMap<>();
    private final Map<UUID, BlockPos> foundationPosMap = new HashMap<>();
    private final Map<UUID, BlockPos> observatoryPosMap = new HashMap<>();
    private final Map<UUID, BlockPos> chapelPosMap = new HashMap<>();
    private final Map<UUID, BlockPos> outpostPosMap = new HashMap<>();
    /**
     * The order must match the position-map lists in save and the placed-set lists in load. All
     * three are matched by index to build tag names such as cabinPlaced.
     */
    private static final String[] STRUCTURE_NAMES = {"cabin", "shelter", "foundation", "observatory", "chapel", "outpost"};

    public boolean isCabinPlaced(UUID id) { return cabinPlaced.contains(id); }
    /**
     * Unlike the other structure marks, this one also stamps the wall-clock time that
     * getDaysSinceCabinPlaced reads.
     */
    public void markCabinPlaced(UUID id, BlockPos pos) { cabinPlaced.add(id); cabinPosMap.put(id, pos); cabinPlacedMillis.put(id, System.currentTimeMillis()); setDirty(); }

    public boolean isShelterPlaced(UUID id) { return shelterPlaced.contains(id); }
    public void markShelterPlaced(UUID id, BlockPos pos) { shelterPlaced.add(id); shelterPosMap.put(id, pos); setDirty(); }

    public boolean isFoundationPlaced(UUID id) { return foundationPlaced.contains(id); }
    public void markFoundationPlaced(UUID id, BlockPos pos) { foundationPlaced.add(id); foundationPosMap.put(id, pos); setDirty(); }

    public boolean isObservatoryPlaced(UUID id) { return observatoryPlaced.contains(id); }
    public void markObservatoryPlaced(UUID id, BlockPos pos) { observatoryPlaced.add(id); observatoryPosMap.put(id, pos); setDirty(); }

    public boolean isChapelPlaced(UUID id) { return chapelPlaced.contains(id); }
    public void markChapelPlaced(UUID id, BlockPos pos) { chapelPlaced.add(id); chapelPosMap.put(id, pos); setDirty(); }

    public boolean isOutpostPlaced(UUID id) { return outpostPlaced.contains(id); }
    public void markOutpostPlaced(UUID id, BlockPos pos) { outpostPlaced.add(id); outpostPosMap.put(id, pos); setDirty(); }

    /**
     * Each position getter returns null for a player whose structure was never placed.
     */
    public BlockPos getCabinPos(UUID id) { return cabinPosMap.get(id); }
    public BlockPos getShelterPos(UUID id) { return shelterPosMap.get(id); }
    public BlockPos getFoundationPos(UUID id) { return foundationPosMap.get(id); }
    public BlockPos getObservatoryPos(UUID id) { return observatoryPosMap.get(id); }
    public BlockPos getChapelPos(UUID id) { return chapelPosMap.get(id); }
    public BlockPos getOutpostPos(UUID id) { return outpostPosMap.get(id); }

    /**
     * Counts only events still in the log, which keeps the newest 100 per player, so older mining
     * events stop counting.
     */
    public int getLongTermMiningCount(UUID playerId) {
        return (int) getEventLog(playerId).stream()
                .filter(e -> "mining_session".equals(e.type) || "ore_mined".equals(e.type)
                        || "impossible_observation".equals(e.type))
                .count();
    }

    /**
     * Returns 0 if no cabin is marked, 999 if one is marked but has no stored time, and otherwise
     * whole days since placement.
     */
    public long getDaysSinceCabinPlaced(UUID playerId) {
        if (!cabinPlaced.contains(playerId)) return 0;
        Long t = cabinPlacedMillis.get(playerId);
        if (t == null) return 999;
        // Integer division rounds down, so 36 hours gives 1 day.
        return (System.currentTimeMillis() - t) / (24L * 60 * 60 * 1000);
    }

    /**
     * Wall-clock placement time per player. Only markCabinPlaced sets it, and save writes it as
     * cabinPlacedMillis.
     */
    private final Map<UUID, Long> cabinPlacedMillis = new HashMap<>();
    private final Set<UUID> ontologicalEventUsed = new HashSet<>();

    public boolean isOntologicalEventUsed(UUID id) { return ontologicalEventUsed.contains(id); }
    public void markOntologicalEventUsed(UUID id) { ontologicalEventUsed.add(id); setDirty(); }

    /**
     * Extra footstep is allowed while the count is below 2.
     */
    private final Map<UUID, Integer> extraFootstepUseCount = new HashMap<>();
    private static final int MAX_EXTRA_FOOTSTEP_USES = 2;

    public boolean canUseExtraFootstep(UUID playerId) {
        return extraFootstepUseCount.getOrDefault(playerId, 0) < MAX_EXTRA_FOOTSTEP_USES;
    }

    public void recordExtraFootstepUse(UUID playerId) {
        extraFootstepUseCount.merge(playerId, 1, Integer::sum);
        setDirty();
    }

    private final Set<UUID> confusionGlitchUsed = new HashSet<>();

    public boolean isConfusionGlitchUsed(UUID playerId) {
        return confusionGlitchUsed.contains(playerId);
    }

    public void markConfusionGlitchUsed(UUID playerId) {
        confusionGlitchUsed.add(playerId);
        setDirty();
    }

    private final Set<UUID> secondDiaryPlaced = new HashSet<>();

    public boolean isSecondDiaryPlaced(UUID playerId) {
        return secondDiaryPlaced.contains(playerId);
    }

    public void markSecondDiaryPlaced(UUID playerId) {
        secondDiaryPlaced.add(playerId);
        setDirty();
    }

    /**
     * Blocks and entity ids per player, presumably those of a placed structure, plus a one-shot
     * erasure flag and a world-wide wait timestamp that uses 0 for unset.
     */
    private final Map<UUID, List<BlockPos>> trackedStructureBlocks = new HashMap<>();
    private final Set<UUID> erasureUsed = new HashSet<>();
    private long erasurePendingSinceMillis = 0L;

    /**
     * Stores an immutable copy of the position and marks the data dirty each call.
     */
    public void trackStructureBlock(UUID playerId, BlockPos pos) {
        trackedStructureBlocks.computeIfAbsent(playerId, k -> new ArrayList<>()).add(pos.immutable());
        setDirty();
    }

    /**
     * Appends every given position in order; duplicates are kept.
     */
    public void trackStructureBlocks(UUID playerId, List<BlockPos> positions) {
        trackedStructureBlocks.computeIfAbsent(playerId, k -> new ArrayList<>()).addAll(positions);
        setDirty();
    }

    /**
     * Returns the stored list itself when present, so caller changes affect the stored state.
     */
    public List<BlockPos> getTrackedStructureBlocks(UUID playerId) {
        return trackedStructureBlocks.getOrDefault(playerId, Collections.emptyList());
    }

    private final Map<UUID, List<UUID>> trackedStructureEntities = new HashMap<>();

    public void trackStructureEntity(UUID playerId, UUID entityId) {
        trackedStructureEntities.computeIfAbsent(playerId, k -> new ArrayList<>()).add(entityId);
        setDirty();
    }

    public List<UUID> getTrackedStructureEntities(UUID playerId) {
        return trackedStructureEntities.getOrDefault(playerId, Collections.emptyList());
    }

    public boolean isErasureUsed(UUID playerId) {
        return erasureUsed.contains(playerId);
    }

    /**
     * World-wide: only the first call stamps the time; later calls change nothing.
     */
    public void beginErasureWait() {
        if (erasurePendingSinceMillis == 0L) {
            erasurePendingSinceMillis = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * Returns 0 until beginErasureWait has run.
     */
    public long getRealMillisSinceErasureBegan() {
        if (erasurePendingSinceMillis == 0L) return 0;
        return System.currentTimeMillis() - erasurePendingSinceMillis;
    }

    /**
     * Marks erasure used and drops this player's tracked blocks and entities, so both getters then
     * return empty lists.
     */
    public void markErasureUsed(UUID playerId) {
        erasureUsed.add(playerId);
        trackedStructureBlocks.remove(playerId);
        trackedStructureEntities.remove(playerId);
        setDirty();
    }

    private final Set<UUID> finalRememberedSignPlaced = new HashSet<>();

    public boolean isFinalRememberedSignPlaced(UUID playerId) {
        return finalRememberedSignPlaced.contains(playerId);
    }

    public void markFinalRememberedSignPlaced(UUID playerId) {
        finalRememberedSignPlaced.add(playerId);
        setDirty();
    }

    private final Set<UUID> dontAnswerUsed = new HashSet<>();
    /**
     * World-wide eligibility timestamp using 0 for unset, plus per-player one-shot flags.
     */
    private long dontAnswerEligibleSinceMillis = 0L;

    public boolean isDontAnswerUsed(UUID playerId) {
        return dontAnswerUsed.contains(playerId);
    }

    /**
     * Only the first call stamps the time; later calls change nothing.
     */
    public void markDontAnswerEligible() {
        if (dontAnswerEligibleSinceMillis == 0L) {
            dontAnswerEligibleSinceMillis = System.currentTimeMillis();
            setDirty();
        }
    }

    public long getRealMillisSinceDontAnswerEligible() {
        if (dontAnswerEligibleSinceMillis == 0L) return 0;
        return System.currentTimeMillis() - dontAnswerEligibleSinceMillis;
    }

    public void markDontAnswerUsed(UUID playerId) {
        dontAnswerUsed.add(playerId);
        setDirty();
    }

    private final Set<UUID> otherPresenceSignUsed = new HashSet<>();

    public boolean isOtherPresenceSignUsed(UUID playerId) {
        return otherPresenceSignUsed.contains(playerId);
    }

    public void markOtherPresenceSignUsed(UUID playerId) {
        otherPresenceSignUsed.add(playerId);
        setDirty();
    }

    /**
     * Stored by constant name in save. load maps any unknown name to DORMANT, so renaming a
     * constant would reset players who were in that phase.
     */
    public enum ReactivationPhase {
        DORMANT,
        LOCKED_SILENCE,
        MICRO_BREACH,
        LOW_FREQUENCY
    }

    /**
     * One entry in a player's event log. Coordinates and real time are fixed; perceived time, the
     * recontextualized flag and confidence can change after creation.
     */
    public static class LoggedEvent {
        public final String type;
        public final int x, y, z;
        public final long realTimeMillis;
        /**
         * Starts equal to the real time; the dislocation step in logEvent and load may change it.
         */
        public long perceivedTimeMillis;
        public final String detail;
        /**
         * Once true, the event is no longer offered by getRandomUnrecontextualizedEvent.
         */
        public boolean recontextualized = false;
        /**
         * Starts at 1.0. Daily decay lowers it toward 0 and chunk reinforcement raises it back
         * toward 1. It scales the event's causal effects and its weight in random picks.
         */
        public float confidenceScore = 1.0f;
        /**
         * Derived from the type by the constructor. save does not write it; load rebuilds it
         * because load creates each event through the constructor.
         */
        public final List<CausalEffect> causalEffects = new ArrayList<>();

        public LoggedEvent(String type, BlockPos pos, long realTimeMillis, String detail) {
            this.type = type;
            this.x = pos.getX();
            this.y = pos.getY();
            this.z = pos.getZ();
            this.realTimeMillis = realTimeMillis;
            this.perceivedTimeMillis = realTimeMillis;
            // A null detail becomes an empty string, so save can always write it.
            this.detail = detail == null ? "" : detail;
            assignDefaultCausalEffects();
        }

        /**
         * The switch has no default branch, so any type not listed gets no causal effects.
         */
        private void assignDefaultCausalEffects() {
            switch (type) {
                case "torch_rotated", "micro_torch" -> causalEffects.add(new CausalEffect(
                        NexulvorrathHabitData.HabitType.TORCH_SPACING, 0.1f,
                        "torch_rotated: player likely increases lighting density"));
                case "catalog_room" -> causalEffects.add(new CausalEffect(
                        NexulvorrathHabitData.HabitType.CHEST_PROXIMITY, -0.1f,
                        "catalog_room: player likely moved chests after discovery"));
                case "impossible_observation" -> causalEffects.add(new CausalEffect(
                        NexulvorrathHabitData.HabitType.LOGOUT_STABILITY, -0.12f,
                        "impossible_observation: player may retreat to known areas"));
                case "model_violation" -> causalEffects.add(new CausalEffect(
                        NexulvorrathHabitData.HabitType.SESSION_LENGTH, -0.08f,
                        "model_violation: player may log off earlier or change timing"));
                // The only type that adds two effects, one for each of two habit types.
                case "formation_complete" -> {
                    causalEffects.add(new CausalEffect(
                            NexulvorrathHabitData.HabitType.LOGOUT_STABILITY, -0.15f,
                            "formation_complete: player avoidance shifts logout pattern"));
                    causalEffects.add(new CausalEffect(
                            NexulvorrathHabitData.HabitType.BUILD_DIRECTION, 0.08f,
                            "formation_complete: player may circle away from that direction"));
                }
                case "offline_sign_placed", "formation_aware" -> causalEffects.add(new CausalEffect(
                        NexulvorrathHabitData.HabitType.SESSION_LENGTH, 0.07f,
                        "offline_event: player may extend sessions to verify world state"));
            }
        }
    }

    /**
     * A signed adjustment to one habit type, plus a readable reason string; the modifier is scaled
     * by event confidence when summed.
     */
    public static class CausalEffect {
        public final NexulvorrathHabitData.HabitType habitType;
        public final float modifier;
        public final String reason;

        public CausalEffect(NexulvorrathHabitData.HabitType habitType, float modifier, String reason) {
            this.habitType = habitType;
            this.modifier = modifier;
            this.reason = reason;
        }
    }

    /**
     * Adds every matching effect's modifier, scaled by its event's confidence, then clamps to
     * −1..1. Example for LOGOUT_STABILITY: two formation_complete events at confidence 1.0 and 0.5
     * give −0.15 − 0.075 = −0.225. Returns 0 for a player with no log.
     */
    public float getCausalModifier(UUID playerId, NexulvorrathHabitData.HabitType habitType) {
        List<LoggedEvent> log = eventLog.get(playerId);
        if (log == null) return 0f;
        float total = 0f;
        for (LoggedEvent e : log) {
            for (CausalEffect effect : e.causalEffects) {
                if (effect.habitType == habitType) {
                    total += effect.modifier * e.confidenceScore;
                }
            }
        }
        return Math.max(-1f, Math.min(1f, total));
    }

    /**
     * Event log per player, plus reactivation phase state, its start time and two counters per
     * player.
     */
    private final Map<UUID, List<LoggedEvent>> eventLog = new HashMap<>();
    private final Map<UUID, ReactivationPhase> reactivationPhase = new HashMap<>();
    private final Map<UUID, Long> reactivationPhaseStartMillis = new HashMap<>();
    private final Map<UUID, Integer> microBreachCount = new HashMap<>();
    private final Map<UUID, Integer> eventsSinceCognitiveReset = new HashMap<>();

    /**
     * Creates the event, applies time dislocation, appends the event, then trims the oldest so the
     * log keeps at most 100 entries.
     */
    public void logEvent(UUID playerId, String type, BlockPos pos, String detail) {
        List<LoggedEvent> log = eventLog.computeIfAbsent(playerId, k -> new ArrayList<>());
        LoggedEvent event = new LoggedEvent(type, pos, System.currentTimeMillis(), detail);
        // Dislocation runs before the event joins the log. It receives the log's current size and
        // the world-first-seen time. A new Random on each call means results cannot be reproduced
        // from a seed.
        NexulvorrathTimeDislocation.applyDislocation(event, log.size(), worldFirstSeenRealTimeMillis, new java.util.Random());
        log.add(event);
        if (log.size() > 100) log.remove(0);
        setDirty();
    }

    /**
     * Returns the stored list itself when present, so caller changes affect the log.
     */
    public List<LoggedEvent> getEventLog(UUID playerId) {
        return eventLog.getOrDefault(playerId, Collections.emptyList());
    }

    /**
     * Weighted random pick among events not yet recontextualized, favouring low confidence.
     * Returns null when there is no log or every event is recontextualized.
     */
    public LoggedEvent getRandomUnrecontextualizedEvent(UUID playerId, Random random) {
        List<LoggedEvent> log = eventLog.get(playerId);
        if (log == null) return null;
        List<LoggedEvent> candidates = new ArrayList<>();
        float totalWeight = 0f;
        for (LoggedEvent e : log) {
            if (!e.recontextualized) {
                candidates.add(e);
                // Weight is 1.1 minus confidence: an event at 1.0 weighs 0.1 and one at 0 weighs
                // 1.1, eleven times as likely. The extra 0.1 keeps fully confident events
                // selectable.
                totalWeight += (1.1f - e.confidenceScore);
            }
        }
        if (candidates.isEmpty()) return null;
        float target = random.nextFloat() * totalWeight;
        float cumulative = 0f;
        for (LoggedEvent e : candidates) {
            cumulative += (1.1f - e.confidenceScore);
            // Using >= means that when target is 0 the first candidate wins.
            if (cumulative >= target) return e;
        }
        // Reached only when float rounding leaves the running total just below target; the last
        // candidate is returned then.
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Events whose confidence has fallen below 0.3, the same cut-off the psychological weight uses
     * for faded events.
     */
    public List<LoggedEvent> getDistortableEvents(UUID playerId) {
        List<LoggedEvent> log = eventLog.get(playerId);
        if (log == null) return Collections.emptyList();
        List<LoggedEvent> result = new ArrayList<>();
        for (LoggedEvent e : log) {
            if (e.confidenceScore < 0.3f) result.add(e);
        }
        return result;
    }

    /**
     * A stricter cut-off of 0.1, so every uncertain event is also distortable.
     */
    public List<LoggedEvent> getUncertainEvents(UUID playerId) {
        List<LoggedEvent> log = eventLog.get(playerId);
        if (log == null) return Collections.emptyList();
        List<LoggedEvent> result = new ArrayList<>();
        for (LoggedEvent e : log) {
            if (e.confidenceScore < 0.1f) result.add(e);
        }
        return result;
    }

    /**
     * Lowers each event's confidence by a rate chosen from how often and how recently the player
     * visited that event's chunk. Well-visited, recent chunks fade slowest. Nothing changes for a
     * player with an empty or missing log.
     */
    public void applyDailyMemoryDecay(UUID playerId) {
        List<LoggedEvent> log = eventLog.get(playerId);
        if (log == null || log.isEmpty()) return;
        Map<Long, Integer> tallies = chunkTallies.get(playerId);
        Map<Long, Long> lastVisits = chunkLastVisitMillis.get(playerId);
        long now = System.currentTimeMillis();
        boolean anyDecayed = false;
        for (LoggedEvent e : log) {
            // Events already at 0 are skipped, so a log that has fully faded does not mark the
            // data dirty.
            if (e.confidenceScore <= 0.0f) continue;
            ChunkPos eventChunk = new ChunkPos(new BlockPos(e.x, e.y, e.z));
            long packed = eventChunk.toLong();
            int tally = tallies != null ? tallies.getOrDefault(packed, 0) : 0;
            long lastVisit = lastVisits != null ? lastVisits.getOrDefault(packed, 0L) : 0L;
            // Days are whole days, rounded down. A chunk never visited gets Long.MAX_VALUE, which
            // fails every tier's day check and falls to the fastest rate.
            long daysSinceVisit = lastVisit > 0L ? (now - lastVisit) / 86_400_000L : Long.MAX_VALUE;
            float decayRate;
            // Tiers are checked in order, first match wins. A tally of 60 with a visit 2 days ago
            // decays 0.001 per call, so 1000 calls from 1.0 to 0. A tally of 5 with a visit 100
            // days ago decays 0.015, about 67 calls.
            if (tally > 50 && daysSinceVisit < 7) {
                decayRate = 0.001f;
            } else if (tally > 10 && daysSinceVisit < 30) {
                decayRate = 0.004f;
            } else if (tally > 0 && daysSinceVisit < 90) {
                decayRate = 0.008f;
            } else {
                decayRate = 0.015f;
            }
            // Clamped at 0, so confidence never goes negative.
            e.confidenceScore = Math.max(0.0f, e.confidenceScore - decayRate);
            anyDecayed = true;
        }
        if (anyDecayed) setDirty();
    }

    /**
     * Raises confidence by 0.05 for each event in exactly this chunk, capped at 1.0. An event at 0
     * needs 20 calls to return to full. Neighbouring chunks are not touched.
     */
    public void reinforceMemoryForChunk(UUID playerId, ChunkPos chunk) {
        List<LoggedEvent> log = eventLog.get(playerId);
        if (log == null) return;
        boolean anyReinforced = false;
        for (LoggedEvent e : log) {
            ChunkPos eventChunk = new ChunkPos(new BlockPos(e.x, e.y, e.z));
            if (eventChunk.equals(chunk)) {
                if (e.confidenceScore < 1.0f) {
                    e.confidenceScore = Math.min(1.0f, e.confidenceScore + 0.05f);
                    anyReinforced = true;
                }
            }
        }
        if (anyReinforced) setDirty();
    }

    /**
     * Returns 1.0 for a player with no events, matching the confidence of a fresh event.
     */
    public float getAverageEventConfidence(UUID playerId) {
        List<LoggedEvent> log = eventLog.get(playerId);
        if (log == null || log.isEmpty()) return 1.0f;
        float sum = 0f;
        for (LoggedEvent e : log) {
            sum += e.confidenceScore;
        }
        return sum / log.size();
    }

    /**
     * Players never set report DORMANT.
     */
    public ReactivationPhase getReactivationPhase(UUID playerId) {
        return reactivationPhase.getOrDefault(playerId, ReactivationPhase.DORMANT);
    }

    /**
     * Every call restarts the phase clock, even when the phase is unchanged.
     */
    public void setReactivationPhase(UUID playerId, ReactivationPhase phase) {
        reactivationPhase.put(playerId, phase);
        reactivationPhaseStartMillis.put(playerId, System.currentTimeMillis());
        setDirty();
    }

    /**
     * Returns 0 for a player whose phase was never set.
     */
    public long getRealMillisSincePhaseStart(UUID playerId) {
        Long start = reactivationPhaseStartMillis.get(playerId);
        if (start == null) return 0;
        return System.currentTimeMillis() - start;
    }

    public int getMicroBreachCount(UUID playerId) {
        return microBreachCount.getOrDefault(playerId, 0);
    }

    public void incrementMicroBreachCount(UUID playerId) {
        microBreachCount.merge(playerId, 1, Integer::sum);
        setDirty();
    }

    public int getEventsSinceCognitiveReset(UUID playerId) {
        return eventsSinceCognitiveReset.getOrDefault(playerId, 0);
    }

    public void incrementEventsSinceCognitiveReset(UUID playerId) {
        eventsSinceCognitiveReset.merge(playerId, 1, Integer::sum);
        setDirty();
    }

    /**
     * Stores an explicit 0 rather than removing the entry; the getter reads the same either way.
     */
    public void resetEventsSinceCognitiveReset(UUID playerId) {
        eventsSinceCognitiveReset.put(playerId, 0);
        setDirty();
    }

    /**
     * Writes each persisted map under its own key. Per-player maps are keyed by UUID strings, and
     * UUID sets become lists of compounds holding an "id" field. The key names must match those
     * load reads.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Milestone keys are the composite strings from key(), written verbatim as compound keys.
        // A null extra is written as an empty string.
        CompoundTag milestonesTag = new CompoundTag();
        for (Map.Entry<String, Milestone> entry : milestones.entrySet()) {
            Milestone m = entry.getValue();
            CompoundTag entryTag = new CompoundTag();
            entryTag.putLong("gameTime", m.gameTime);
            entryTag.putLong("realTimeMillis", m.realTimeMillis);
            entryTag.putInt("x", m.x);
            entryTag.putInt("y", m.y);
            entryTag.putInt("z", m.z);
            entryTag.putString("extra", m.extra == null ? "" : m.extra);
            milestonesTag.put(entry.getKey(), entryTag);
        }
        tag.put("milestones", milestonesTag);

        // Each packed chunk long becomes a decimal string key, which load parses back with
        // Long.valueOf.
        CompoundTag chunkTalliesTag = new CompoundTag();
        for (Map.Entry<UUID, Map<Long, Integer>> playerEntry : chunkTallies.entrySet()) {
            CompoundTag playerTalliesTag = new CompoundTag();
            for (Map.Entry<Long, Integer> chunkEntry : playerEntry.getValue().entrySet()) {
                playerTalliesTag.putInt(String.valueOf(chunkEntry.getKey()), chunkEntry.getValue());
            }
            chunkTalliesTag.put(playerEntry.getKey().toString(), playerTalliesTag);
        }
        tag.put("chunkTallies", chunkTalliesTag);

        CompoundTag lastVisitTag = new CompoundTag();
        for (Map.Entry<UUID, Map<Long, Long>> playerEntry : chunkLastVisitMillis.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<Long, Long> chunkEntry : playerEntry.getValue().entrySet()) {
                playerTag.putLong(String.valueOf(chunkEntry.getKey()), chunkEntry.getValue());
            }
            lastVisitTag.put(playerEntry.getKey().toString(), playerTag);
        }
        tag.put("chunkLastVisitMillis", lastVisitTag);

        CompoundTag interactionTag = new CompoundTag();
        for (Map.Entry<UUID, Map<Long, Integer>> playerEntry : chunkInteractionCounts.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<Long, Integer> chunkEntry : playerEntry.getValue().entrySet()) {
                playerTag.putInt(String.valueOf(chunkEntry.getKey()), chunkEntry.getValue());
            }
            interactionTag.put(playerEntry.getKey().toString(), playerTag);
        }
        tag.put("chunkInteractionCounts", interactionTag);

        tag.putLong("worldFirstSeenRealTimeMillis", worldFirstSeenRealTimeMillis);

        // Each UUID in the set becomes a compound holding "id". The running index appends entries
        // in iteration order.
        net.minecraft.nbt.ListTag witnessPlacedTag = new net.minecraft.nbt.ListTag();
        int index = 0;
        for (UUID id : witnessMonumentPlaced) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            witnessPlacedTag.add(index++, idTag);
        }
        tag.put("witnessMonumentPlaced", witnessPlacedTag);

        // Each player's messages become a list of string tags, written oldest first so load keeps
        // the order.
        CompoundTag chatHistoryTag = new CompoundTag();
        for (Map.Entry<UUID, List<String>> entry : chatHistory.entrySet()) {
            net.minecraft.nbt.ListTag messagesTag = new net.minecraft.nbt.ListTag();
            int msgIndex = 0;
            for (String message : entry.getValue()) {
                messagesTag.add(msgIndex++, net.minecraft.nbt.StringTag.valueOf(message));
            }
            chatHistoryTag.put(entry.getKey().toString(), messagesTag);
        }
        tag.put("chatHistory", chatHistoryTag);

        CompoundTag mirroringUseTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : mirroringUseCount.entrySet()) {
            mirroringUseTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("mirroringUseCount", mirroringUseTag);

        CompoundTag structureCopyTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : structureCopyUseCount.entrySet()) {
            structureCopyTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("structureCopyUseCount", structureCopyTag);

        CompoundTag impossibleObsTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : impossibleObservationUseCount.entrySet()) {
            impossibleObsTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("impossibleObservationUseCount", impossibleObsTag);

        // Writes time and coordinates but not the extra string, which load restores as empty.
        CompoundTag farthestTag = new CompoundTag();
        for (Map.Entry<UUID, Milestone> entry : farthestPlacement.entrySet()) {
            Milestone m = entry.getValue();
            CompoundTag entryTag = new CompoundTag();
            entryTag.putLong("gameTime", m.gameTime);
            entryTag.putLong("realTimeMillis", m.realTimeMillis);
            entryTag.putInt("x", m.x); entryTag.putInt("y", m.y); entryTag.putInt("z", m.z);
            farthestTag.put(entry.getKey().toString(), entryTag);
        }
        tag.put("farthestPlacement", farthestTag);

        net.minecraft.nbt.ListTag catalogPlacedTag = new net.minecraft.nbt.ListTag();
        int catalogIndex = 0;
        for (UUID id : catalogRoomPlaced) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            catalogPlacedTag.add(catalogIndex++, idTag);
        }
        tag.put("catalogRoomPlaced", catalogPlacedTag);

        net.minecraft.nbt.ListTag simultaneousStaringTag = new net.minecraft.nbt.ListTag();
        int staringIndex = 0;
        for (UUID id : simultaneousStaringUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            simultaneousStaringTag.add(staringIndex++, idTag);
        }
        tag.put("simultaneousStaringUsed", simultaneousStaringTag);

        CompoundTag petOriginalNamesTag = new CompoundTag();
        for (Map.Entry<UUID, String> entry : petOriginalNames.entrySet()) {
            petOriginalNamesTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("petOriginalNames", petOriginalNamesTag);

        net.minecraft.nbt.ListTag petsRenamedTag = new net.minecraft.nbt.ListTag();
        int petRenamedIndex = 0;
        for (UUID id : petsRenamed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            petsRenamedTag.add(petRenamedIndex++, idTag);
        }
        tag.put("petsRenamed", petsRenamedTag);

        CompoundTag causalAttackTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : causalAttackUseCount.entrySet()) {
            causalAttackTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("causalAttackUseCount", causalAttackTag);

        tag.putLong("nightOnlyPatternStartMillis", nightOnlyPatternStartMillis);

        net.minecraft.nbt.ListTag modelViolationTag = new net.minecraft.nbt.ListTag();
        int modelViolationIndex = 0;
        for (UUID id : modelViolationUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            modelViolationTag.add(modelViolationIndex++, idTag);
        }
        tag.put("modelViolationUsed", modelViolationTag);

        CompoundTag lastEffectTag = new CompoundTag();
        for (Map.Entry<UUID, Long> entry : lastEffectRealMillis.entrySet()) {
            lastEffectTag.putLong(entry.getKey().toString(), entry.getValue());
        }
        tag.put("lastEffectRealMillis", lastEffectTag);

        net.minecraft.nbt.ListTag falseReassuranceTag = new net.minecraft.nbt.ListTag();
        int falseReassuranceIndex = 0;
        for (UUID id : falseReassuranceUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            falseReassuranceTag.add(falseReassuranceIndex++, idTag);
        }
        tag.put("falseReassuranceUsed", falseReassuranceTag);

        CompoundTag pendingIntentionMsgTag = new CompoundTag();
        for (Map.Entry<UUID, String> entry : pendingIntentionMessage.entrySet()) {
            pendingIntentionMsgTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("pendingIntentionMessage", pendingIntentionMsgTag);

        CompoundTag pendingIntentionTimeTag = new CompoundTag();
        for (Map.Entry<UUID, Long> entry : pendingIntentionGameTime.entrySet()) {
            pendingIntentionTimeTag.putLong(entry.getKey().toString(), entry.getValue());
        }
        tag.put("pendingIntentionGameTime", pendingIntentionTimeTag);

        net.minecraft.nbt.ListTag temporalAttackTag = new net.minecraft.nbt.ListTag();
        int temporalAttackIndex = 0;
        for (UUID id : temporalAttackUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            temporalAttackTag.add(temporalAttackIndex++, idTag);
        }
        tag.put("temporalAttackUsed", temporalAttackTag);

        net.minecraft.nbt.ListTag diaryPlacedTag = new net.minecraft.nbt.ListTag();
        int diaryIndex = 0;
        for (UUID id : diaryPlaced) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            diaryPlacedTag.add(diaryIndex++, idTag);
        }
        tag.put("diaryPlaced", diaryPlacedTag);

        net.minecraft.nbt.ListTag ontologicalTag = new net.minecraft.nbt.ListTag();
        int ontologicalIndex = 0;
        for (UUID id : ontologicalEventUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            ontologicalTag.add(ontologicalIndex++, idTag);
        }
        tag.put("ontologicalEventUsed", ontologicalTag);

        CompoundTag extraFootstepTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : extraFootstepUseCount.entrySet()) {
            extraFootstepTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("extraFootstepUseCount", extraFootstepTag);

        net.minecraft.nbt.ListTag confusionGlitchTag = new net.minecraft.nbt.ListTag();
        int confusionIndex = 0;
        for (UUID id : confusionGlitchUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            confusionGlitchTag.add(confusionIndex++, idTag);
        }
        tag.put("confusionGlitchUsed", confusionGlitchTag);

        net.minecraft.nbt.ListTag secondDiaryTag = new net.minecraft.nbt.ListTag();
        int secondDiaryIndex = 0;
        for (UUID id : secondDiaryPlaced) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            secondDiaryTag.add(secondDiaryIndex++, idTag);
        }
        tag.put("secondDiaryPlaced", secondDiaryTag);

        CompoundTag trackedPositionsTag = new CompoundTag();
        for (Map.Entry<UUID, List<BlockPos>> entry : trackedStructureBlocks.entrySet()) {
            net.minecraft.nbt.ListTag posListTag = new net.minecraft.nbt.ListTag();
            int posIndex = 0;
            for (BlockPos pos : entry.getValue()) {
                CompoundTag posTag = new CompoundTag();
                posTag.putInt("x", pos.getX());
                posTag.putInt("y", pos.getY());
                posTag.putInt("z", pos.getZ());
                posListTag.add(posIndex++, posTag);
            }
            trackedPositionsTag.put(entry.getKey().toString(), posListTag);
        }
        tag.put("trackedStructureBlocks", trackedPositionsTag);

        CompoundTag trackedEntitiesTag = new CompoundTag();
        for (Map.Entry<UUID, List<UUID>> entry : trackedStructureEntities.entrySet()) {
            net.minecraft.nbt.ListTag entityListTag = new net.minecraft.nbt.ListTag();
            int entIndex = 0;
            for (UUID entId : entry.getValue()) {
                CompoundTag entTag = new CompoundTag();
                entTag.putUUID("id", entId);
                entityListTag.add(entIndex++, entTag);
            }
            trackedEntitiesTag.put(entry.getKey().toString(), entityListTag);
        }
        tag.put("trackedStructureEntities", trackedEntitiesTag);

        net.minecraft.nbt.ListTag erasureUsedTag = new net.minecraft.nbt.ListTag();
        int erasureIndex = 0;
        for (UUID id : erasureUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            erasureUsedTag.add(erasureIndex++, idTag);
        }
        tag.put("erasureUsed", erasureUsedTag);

        tag.putLong("erasurePendingSinceMillis", erasurePendingSinceMillis);

        net.minecraft.nbt.ListTag finalSignTag = new net.minecraft.nbt.ListTag();
        int finalSignIndex = 0;
        for (UUID id : finalRememberedSignPlaced) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            finalSignTag.add(finalSignIndex++, idTag);
        }
        tag.put("finalRememberedSignPlaced", finalSignTag);

        net.minecraft.nbt.ListTag dontAnswerTag = new net.minecraft.nbt.ListTag();
        int dontAnswerIndex = 0;
        for (UUID id : dontAnswerUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            dontAnswerTag.add(dontAnswerIndex++, idTag);
        }
        tag.put("dontAnswerUsed", dontAnswerTag);

        tag.putLong("dontAnswerEligibleSinceMillis", dontAnswerEligibleSinceMillis);

        net.minecraft.nbt.ListTag otherPresenceTag = new net.minecraft.nbt.ListTag();
        int otherPresenceIndex = 0;
        for (UUID id : otherPresenceSignUsed) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            otherPresenceTag.add(otherPresenceIndex++, idTag);
        }
        tag.put("otherPresenceSignUsed", otherPresenceTag);

        // Writes the mutable fields: perceived time, the recontextualized flag and confidence.
        // Causal effects are not written, because the constructor re-derives them from the type on
        // load.
        CompoundTag eventLogTag = new CompoundTag();
        for (Map.Entry<UUID, List<LoggedEvent>> entry : eventLog.entrySet()) {
            net.minecraft.nbt.ListTag logListTag = new net.minecraft.nbt.ListTag();
            int logIndex = 0;
            for (LoggedEvent e : entry.getValue()) {
                CompoundTag eTag = new CompoundTag();
                eTag.putString("type", e.type);
                eTag.putInt("x", e.x);
                eTag.putInt("y", e.y);
                eTag.putInt("z", e.z);
                eTag.putLong("realTimeMillis", e.realTimeMillis);
                eTag.putLong("perceivedTimeMillis", e.perceivedTimeMillis);
                eTag.putString("detail", e.detail);
                eTag.putBoolean("recontextualized", e.recontextualized);
                eTag.putFloat("confidenceScore", e.confidenceScore);
                logListTag.add(logIndex++, eTag);
            }
            eventLogTag.put(entry.getKey().toString(), logListTag);
        }
        tag.put("eventLog", eventLogTag);

        // Phases are written by enum name, not ordinal.
        CompoundTag reactivationPhaseTag = new CompoundTag();
        for (Map.Entry<UUID, ReactivationPhase> entry : reactivationPhase.entrySet()) {
            reactivationPhaseTag.putString(entry.getKey().toString(), entry.getValue().name());
        }
        tag.put("reactivationPhase", reactivationPhaseTag);

        CompoundTag reactivationStartTag = new CompoundTag();
        for (Map.Entry<UUID, Long> entry : reactivationPhaseStartMillis.entrySet()) {
            reactivationStartTag.putLong(entry.getKey().toString(), entry.getValue());
        }
        tag.put("reactivationPhaseStartMillis", reactivationStartTag);

        CompoundTag microBreachTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : microBreachCount.entrySet()) {
            microBreachTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("microBreachCount", microBreachTag);

        CompoundTag eventsSinceResetTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : eventsSinceCognitiveReset.entrySet()) {
            eventsSinceResetTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("eventsSinceCognitiveReset", eventsSinceResetTag);

        CompoundTag passthroughTag = new CompoundTag();
        for (Map.Entry<UUID, Map<Long, Integer>> e : chunkPassthroughCount.entrySet()) {
            CompoundTag pt = new CompoundTag();
            for (Map.Entry<Long, Integer> ce : e.getValue().entrySet()) {
                pt.putInt(String.valueOf(ce.getKey()), ce.getValue());
            }
            passthroughTag.put(e.getKey().toString(), pt);
        }
        tag.put("chunkPassthroughCount", passthroughTag);

        CompoundTag torchLifetimeTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> e : torchRotationLifetimeCount.entrySet()) {
            torchLifetimeTag.putInt(e.getKey().toString(), e.getValue());
        }
        tag.put("torchRotationLifetimeCount", torchLifetimeTag);

        // Each player's chest set is written as one long array of packed positions.
        CompoundTag chestsTag = new CompoundTag();
        for (Map.Entry<UUID, Set<Long>> e : openedChestPositions.entrySet()) {
            net.minecraft.nbt.LongArrayTag arr = new net.minecraft.nbt.LongArrayTag(
                    e.getValue().stream().mapToLong(Long::longValue).toArray());
            chestsTag.put(e.getKey().toString(), arr);
        }
        tag.put("openedChestPositions", chestsTag);

        CompoundTag hotbarChangedTag = new CompoundTag();
        for (Map.Entry<UUID, Map<Integer, Long>> e : hotbarSlotLastChanged.entrySet()) {
            CompoundTag pt = new CompoundTag();
            for (Map.Entry<Integer, Long> se : e.getValue().entrySet()) {
                pt.putLong(String.valueOf(se.getKey()), se.getValue());
            }
            hotbarChangedTag.put(e.getKey().toString(), pt);
        }
        tag.put("hotbarSlotLastChanged", hotbarChangedTag);

        CompoundTag hotbarItemTag = new CompoundTag();
        for (Map.Entry<UUID, Map<Integer, String>> e : hotbarSlotLastItem.entrySet()) {
            CompoundTag pt = new CompoundTag();
            for (Map.Entry<Integer, String> se : e.getValue().entrySet()) {
                pt.putString(String.valueOf(se.getKey()), se.getValue());
            }
            hotbarItemTag.put(e.getKey().toString(), pt);
        }
        tag.put("hotbarSlotLastItem", hotbarItemTag);

        // Writes only the position maps, each position packed with asLong, under the tag names
        // built from STRUCTURE_NAMES. The placed sets are not written; load rebuilds them from the
        // keys.
        List<Map<UUID, BlockPos>> structurePosMaps = List.of(cabinPosMap, shelterPosMap, foundationPosMap, observatoryPosMap, chapelPosMap, outpostPosMap);
        for (int s = 0; s < STRUCTURE_NAMES.length; s++) {
            CompoundTag structureTag = new CompoundTag();
            for (Map.Entry<UUID, BlockPos> e : structurePosMaps.get(s).entrySet()) {
                structureTag.putLong(e.getKey().toString(), e.getValue().asLong());
            }
            tag.put(STRUCTURE_NAMES[s] + "Placed", structureTag);
        }

        CompoundTag cabinMillisTag = new CompoundTag();
        for (Map.Entry<UUID, Long> e : cabinPlacedMillis.entrySet()) {
            cabinMillisTag.putLong(e.getKey().toString(), e.getValue());
        }
        tag.put("cabinPlacedMillis", cabinMillisTag);

        return tag;
    }

    /**
     * Builds a new instance and fills each field from its section of the tag. Except for the
     * structure and cabin-time sections, each section is read only if present, so saves missing a
     * section load it as empty. A malformed UUID key makes UUID.fromString throw, which aborts the
     * load.
     */
    private static NexulvorrathMemoryData load(CompoundTag tag, HolderLookup.Provider registries) {
        NexulvorrathMemoryData data = new NexulvorrathMemoryData();

        if (tag.contains("milestones")) {
            CompoundTag milestonesTag = tag.getCompound("milestones");
            for (String fullKey : milestonesTag.getAllKeys()) {
                CompoundTag entryTag = milestonesTag.getCompound(fullKey);
                // Older milestone entries without realTimeMillis get 0.
                long realTime = entryTag.contains("realTimeMillis") ? entryTag.getLong("realTimeMillis") : 0L;
                Milestone m = new Milestone(
                        entryTag.getLong("gameTime"),
                        realTime,
                        entryTag.getInt("x"),
                        entryTag.getInt("y"),
                        entryTag.getInt("z"),
                        entryTag.getString("extra")
                );
                data.milestones.put(fullKey, m);
            }
        }

        if (tag.contains("chunkTallies")) {
            CompoundTag chunkTalliesTag = tag.getCompound("chunkTallies");
            for (String playerIdStr : chunkTalliesTag.getAllKeys()) {
                // Each player's chunk map is rebuilt from decimal string keys, the reverse of
                // save.
                UUID playerId = UUID.fromString(playerIdStr);
                CompoundTag playerTalliesTag = chunkTalliesTag.getCompound(playerIdStr);
                Map<Long, Integer> tallies = new HashMap<>();
                for (String chunkKeyStr : playerTalliesTag.getAllKeys()) {
                    tallies.put(Long.valueOf(chunkKeyStr), playerTalliesTag.getInt(chunkKeyStr));
                }
                data.chunkTallies.put(playerId, tallies);
            }
        }

        if (tag.contains("chunkLastVisitMillis")) {
            CompoundTag lastVisitTag = tag.getCompound("chunkLastVisitMillis");
            for (String playerIdStr : lastVisitTag.getAllKeys()) {
                UUID playerId = UUID.fromString(playerIdStr);
                CompoundTag playerTag = lastVisitTag.getCompound(playerIdStr);
                Map<Long, Long> lastVisits = new HashMap<>();
                for (String chunkKeyStr : playerTag.getAllKeys()) {
                    lastVisits.put(Long.valueOf(chunkKeyStr), playerTag.getLong(chunkKeyStr));
                }
                data.chunkLastVisitMillis.put(playerId, lastVisits);
            }
        }

        if (tag.contains("chunkInteractionCounts")) {
            CompoundTag interactionTag = tag.getCompound("chunkInteractionCounts");
            for (String playerIdStr : interactionTag.getAllKeys()) {
                UUID playerId = UUID.fromString(playerIdStr);
                CompoundTag playerTag = interactionTag.getCompound(playerIdStr);
                Map<Long, Integer> interactions = new HashMap<>();
                for (String chunkKeyStr : playerTag.getAllKeys()) {
                    interactions.put(Long.valueOf(chunkKeyStr), playerTag.getInt(chunkKeyStr));
                }
                data.chunkInteractionCounts.put(playerId, interactions);
            }
        }

        if (tag.contains("worldFirstSeenRealTimeMillis")) {
            data.worldFirstSeenRealTimeMillis = tag.getLong("worldFirstSeenRealTimeMillis");
        }

        if (tag.contains("witnessMonumentPlaced")) {
            // Reads back the list of "id" compounds that save wrote for this set.
            net.minecraft.nbt.ListTag witnessPlacedTag = tag.getList("witnessMonumentPlaced", 10);
            for (int i = 0; i < witnessPlacedTag.size(); i++) {
                CompoundTag idTag = witnessPlacedTag.getCompound(i);
                data.witnessMonumentPlaced.add(idTag.getUUID("id"));
            }
        }

        if (tag.contains("chatHistory")) {
            CompoundTag chatHistoryTag = tag.getCompound("chatHistory");
            for (String playerIdStr : chatHistoryTag.getAllKeys()) {
                UUID playerId = UUID.fromString(playerIdStr);
                // Reads the messages in stored order, oldest first, so the 200-entry trimming
                // keeps working after a reload.
                net.minecraft.nbt.ListTag messagesTag = chatHistoryTag.getList(playerIdStr, 8);
                List<String> messages = new ArrayList<>();
                for (int i = 0; i < messagesTag.size(); i++) {
                    messages.add(messagesTag.getString(i));
                }
                data.chatHistory.put(playerId, messages);
            }
        }

        if (tag.contains("mirroringUseCount")) {
            CompoundTag mirroringUseTag = tag.getCompound("mirroringUseCount");
            for (String playerIdStr : mirroringUseTag.getAllKeys()) {
                data.mirroringUseCount.put(UUID.fromString(playerIdStr), mirroringUseTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("structureCopyUseCount")) {
            CompoundTag structureCopyTag = tag.getCompound("structureCopyUseCount");
            for (String playerIdStr : structureCopyTag.getAllKeys()) {
                data.structureCopyUseCount.put(UUID.fromString(playerIdStr), structureCopyTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("impossibleObservationUseCount")) {
            CompoundTag impossibleObsTag = tag.getCompound("impossibleObservationUseCount");
            for (String playerIdStr : impossibleObsTag.getAllKeys()) {
                data.impossibleObservationUseCount.put(UUID.fromString(playerIdStr), impossibleObsTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("farthestPlacement")) {
            CompoundTag farthestTag = tag.getCompound("farthestPlacement");
            for (String playerIdStr : farthestTag.getAllKeys()) {
                CompoundTag entryTag = farthestTag.getCompound(playerIdStr);
                // The extra string is always empty here, matching what save leaves out.
                Milestone m = new Milestone(entryTag.getLong("gameTime"), entryTag.getLong("realTimeMillis"),
                        entryTag.getInt("x"), entryTag.getInt("y"), entryTag.getInt("z"), "");
                data.farthestPlacement.put(UUID.fromString(playerIdStr), m);
            }
        }

        if (tag.contains("catalogRoomPlaced")) {
            net.minecraft.nbt.ListTag catalogPlacedTag = tag.getList("catalogRoomPlaced", 10);
            for (int i = 0; i < catalogPlacedTag.size(); i++) {
                data.catalogRoomPlaced.add(catalogPlacedTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("simultaneousStaringUsed")) {
            net.minecraft.nbt.ListTag simultaneousStaringTag = tag.getList("simultaneousStaringUsed", 10);
            for (int i = 0; i < simultaneousStaringTag.size(); i++) {
                data.simultaneousStaringUsed.add(simultaneousStaringTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("petOriginalNames")) {
            CompoundTag petOriginalNamesTag = tag.getCompound("petOriginalNames");
            for (String petIdStr : petOriginalNamesTag.getAllKeys()) {
                data.petOriginalNames.put(UUID.fromString(petIdStr), petOriginalNamesTag.getString(petIdStr));
            }
        }

        if (tag.contains("petsRenamed")) {
            net.minecraft.nbt.ListTag petsRenamedTag = tag.getList("petsRenamed", 10);
            for (int i = 0; i < petsRenamedTag.size(); i++) {
                data.petsRenamed.add(petsRenamedTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("causalAttackUseCount")) {
            CompoundTag causalAttackTag = tag.getCompound("causalAttackUseCount");
            for (String playerIdStr : causalAttackTag.getAllKeys()) {
                data.causalAttackUseCount.put(UUID.fromString(playerIdStr), causalAttackTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("nightOnlyPatternStartMillis")) {
            data.nightOnlyPatternStartMillis = tag.getLong("nightOnlyPatternStartMillis");
        }

        if (tag.contains("modelViolationUsed")) {
            net.minecraft.nbt.ListTag modelViolationTag = tag.getList("modelViolationUsed", 10);
            for (int i = 0; i < modelViolationTag.size(); i++) {
                data.modelViolationUsed.add(modelViolationTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("lastEffectRealMillis")) {
            CompoundTag lastEffectTag = tag.getCompound("lastEffectRealMillis");
            for (String playerIdStr : lastEffectTag.getAllKeys()) {
                data.lastEffectRealMillis.put(UUID.fromString(playerIdStr), lastEffectTag.getLong(playerIdStr));
            }
        }

        if (tag.contains("falseReassuranceUsed")) {
            net.minecraft.nbt.ListTag falseReassuranceTag = tag.getList("falseReassuranceUsed", 10);
            for (int i = 0; i < falseReassuranceTag.size(); i++) {
                data.falseReassuranceUsed.add(falseReassuranceTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("pendingIntentionMessage")) {
            CompoundTag pendingIntentionMsgTag = tag.getCompound("pendingIntentionMessage");
            for (String playerIdStr : pendingIntentionMsgTag.getAllKeys()) {
                data.pendingIntentionMessage.put(UUID.fromString(playerIdStr), pendingIntentionMsgTag.getString(playerIdStr));
            }
        }

        if (tag.contains("pendingIntentionGameTime")) {
            CompoundTag pendingIntentionTimeTag = tag.getCompound("pendingIntentionGameTime");
            for (String playerIdStr : pendingIntentionTimeTag.getAllKeys()) {
                data.pendingIntentionGameTime.put(UUID.fromString(playerIdStr), pendingIntentionTimeTag.getLong(playerIdStr));
            }
        }

        if (tag.contains("temporalAttackUsed")) {
            net.minecraft.nbt.ListTag temporalAttackTag = tag.getList("temporalAttackUsed", 10);
            for (int i = 0; i < temporalAttackTag.size(); i++) {
                data.temporalAttackUsed.add(temporalAttackTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("diaryPlaced")) {
            net.minecraft.nbt.ListTag diaryPlacedTag = tag.getList("diaryPlaced", 10);
            for (int i = 0; i < diaryPlacedTag.size(); i++) {
                data.diaryPlaced.add(diaryPlacedTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("ontologicalEventUsed")) {
            net.minecraft.nbt.ListTag ontologicalTag = tag.getList("ontologicalEventUsed", 10);
            for (int i = 0; i < ontologicalTag.size(); i++) {
                data.ontologicalEventUsed.add(ontologicalTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("extraFootstepUseCount")) {
            CompoundTag extraFootstepTag = tag.getCompound("extraFootstepUseCount");
            for (String playerIdStr : extraFootstepTag.getAllKeys()) {
                data.extraFootstepUseCount.put(UUID.fromString(playerIdStr), extraFootstepTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("confusionGlitchUsed")) {
            net.minecraft.nbt.ListTag confusionGlitchTag = tag.getList("confusionGlitchUsed", 10);
            for (int i = 0; i < confusionGlitchTag.size(); i++) {
                data.confusionGlitchUsed.add(confusionGlitchTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("secondDiaryPlaced")) {
            net.minecraft.nbt.ListTag secondDiaryTag = tag.getList("secondDiaryPlaced", 10);
            for (int i = 0; i < secondDiaryTag.size(); i++) {
                data.secondDiaryPlaced.add(secondDiaryTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("trackedStructureBlocks")) {
            CompoundTag trackedPositionsTag = tag.getCompound("trackedStructureBlocks");
            for (String playerIdStr : trackedPositionsTag.getAllKeys()) {
                net.minecraft.nbt.ListTag posListTag = trackedPositionsTag.getList(playerIdStr, 10);
                List<BlockPos> positions = new ArrayList<>();
                for (int i = 0; i < posListTag.size(); i++) {
                    CompoundTag posTag = posListTag.getCompound(i);
                    positions.add(new BlockPos(posTag.getInt("x"), posTag.getInt("y"), posTag.getInt("z")));
                }
                data.trackedStructureBlocks.put(UUID.fromString(playerIdStr), positions);
            }
        }

        if (tag.contains("trackedStructureEntities")) {
            CompoundTag trackedEntitiesTag = tag.getCompound("trackedStructureEntities");
            for (String playerIdStr : trackedEntitiesTag.getAllKeys()) {
                net.minecraft.nbt.ListTag entityListTag = trackedEntitiesTag.getList(playerIdStr, 10);
                List<UUID> entityIds = new ArrayList<>();
                for (int i = 0; i < entityListTag.size(); i++) {
                    entityIds.add(entityListTag.getCompound(i).getUUID("id"));
                }
                data.trackedStructureEntities.put(UUID.fromString(playerIdStr), entityIds);
            }
        }

        if (tag.contains("erasureUsed")) {
            net.minecraft.nbt.ListTag erasureUsedTag = tag.getList("erasureUsed", 10);
            for (int i = 0; i < erasureUsedTag.size(); i++) {
                data.erasureUsed.add(erasureUsedTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("erasurePendingSinceMillis")) {
            data.erasurePendingSinceMillis = tag.getLong("erasurePendingSinceMillis");
        }

        if (tag.contains("finalRememberedSignPlaced")) {
            net.minecraft.nbt.ListTag finalSignTag = tag.getList("finalRememberedSignPlaced", 10);
            for (int i = 0; i < finalSignTag.size(); i++) {
                data.finalRememberedSignPlaced.add(finalSignTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("dontAnswerUsed")) {
            net.minecraft.nbt.ListTag dontAnswerTag = tag.getList("dontAnswerUsed", 10);
            for (int i = 0; i < dontAnswerTag.size(); i++) {
                data.dontAnswerUsed.add(dontAnswerTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("dontAnswerEligibleSinceMillis")) {
            data.dontAnswerEligibleSinceMillis = tag.getLong("dontAnswerEligibleSinceMillis");
        }

        if (tag.contains("otherPresenceSignUsed")) {
            net.minecraft.nbt.ListTag otherPresenceTag = tag.getList("otherPresenceSignUsed", 10);
            for (int i = 0; i < otherPresenceTag.size(); i++) {
                data.otherPresenceSignUsed.add(otherPresenceTag.getCompound(i).getUUID("id"));
            }
        }

        if (tag.contains("eventLog")) {
            CompoundTag eventLogTag = tag.getCompound("eventLog");
            for (String playerIdStr : eventLogTag.getAllKeys()) {
                net.minecraft.nbt.ListTag logListTag = eventLogTag.getList(playerIdStr, 10);
                List<LoggedEvent> events = new ArrayList<>();
                for (int i = 0; i < logListTag.size(); i++) {
                    CompoundTag eTag = logListTag.getCompound(i);
                    // Rebuilding through the constructor re-derives causal effects from the type,
                    // and resets perceived time and confidence to their defaults. The following
                    // lines overwrite those defaults when the tag holds them.
                    LoggedEvent e = new LoggedEvent(
                            eTag.getString("type"),
                            new BlockPos(eTag.getInt("x"), eTag.getInt("y"), eTag.getInt("z")),
                            eTag.getLong("realTimeMillis"),
                            eTag.getString("detail")
                    );
                    // Reads false when the flag is absent.
                    e.recontextualized = eTag.getBoolean("recontextualized");
                    if (eTag.contains("perceivedTimeMillis")) e.perceivedTimeMillis = eTag.getLong("perceivedTimeMillis");
                    if (eTag.contains("confidenceScore")) e.confidenceScore = eTag.getFloat("confidenceScore");
                    events.add(e);
                }
                data.eventLog.put(UUID.fromString(playerIdStr), events);
            }
        }

        if (tag.contains("reactivationPhase")) {
            CompoundTag reactivationPhaseTag = tag.getCompound("reactivationPhase");
            for (String playerIdStr : reactivationPhaseTag.getAllKeys()) {
                // An unrecognised phase name falls back to DORMANT instead of failing the whole
                // load.
                try {
                    data.reactivationPhase.put(
                            UUID.fromString(playerIdStr),
                            ReactivationPhase.valueOf(reactivationPhaseTag.getString(playerIdStr))
                    );
                } catch (IllegalArgumentException e) {
                    data.reactivationPhase.put(UUID.fromString(playerIdStr), ReactivationPhase.DORMANT);
                }
            }
        }

        if (tag.contains("reactivationPhaseStartMillis")) {
            CompoundTag reactivationStartTag = tag.getCompound("reactivationPhaseStartMillis");
            for (String playerIdStr : reactivationStartTag.getAllKeys()) {
                data.reactivationPhaseStartMillis.put(UUID.fromString(playerIdStr), reactivationStartTag.getLong(playerIdStr));
            }
        }

        if (tag.contains("microBreachCount")) {
            CompoundTag microBreachTag = tag.getCompound("microBreachCount");
            for (String playerIdStr : microBreachTag.getAllKeys()) {
                data.microBreachCount.put(UUID.fromString(playerIdStr), microBreachTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("eventsSinceCognitiveReset")) {
            CompoundTag eventsSinceResetTag = tag.getCompound("eventsSinceCognitiveReset");
            for (String playerIdStr : eventsSinceResetTag.getAllKeys()) {
                data.eventsSinceCognitiveReset.put(UUID.fromString(playerIdStr), eventsSinceResetTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("chunkPassthroughCount")) {
            CompoundTag passthroughTag = tag.getCompound("chunkPassthroughCount");
            for (String playerIdStr : passthroughTag.getAllKeys()) {
                CompoundTag pt = passthroughTag.getCompound(playerIdStr);
                Map<Long, Integer> counts = new HashMap<>();
                for (String key : pt.getAllKeys()) {
                    counts.put(Long.valueOf(key), pt.getInt(key));
                }
                data.chunkPassthroughCount.put(UUID.fromString(playerIdStr), counts);
            }
        }

        if (tag.contains("torchRotationLifetimeCount")) {
            CompoundTag torchLifetimeTag = tag.getCompound("torchRotationLifetimeCount");
            for (String playerIdStr : torchLifetimeTag.getAllKeys()) {
                data.torchRotationLifetimeCount.put(UUID.fromString(playerIdStr), torchLifetimeTag.getInt(playerIdStr));
            }
        }

        if (tag.contains("openedChestPositions")) {
            CompoundTag chestsTag = tag.getCompound("openedChestPositions");
            for (String playerIdStr : chestsTag.getAllKeys()) {
                long[] arr = chestsTag.getLongArray(playerIdStr);
                java.util.Set<Long> set = new java.util.HashSet<>();
                for (long v : arr) set.add(v);
                data.openedChestPositions.put(UUID.fromString(playerIdStr), set);
            }
        }

        if (tag.contains("hotbarSlotLastChanged")) {
            CompoundTag hotbarChangedTag = tag.getCompound("hotbarSlotLastChanged");
            for (String playerIdStr : hotbarChangedTag.getAllKeys()) {
                CompoundTag pt = hotbarChangedTag.getCompound(playerIdStr);
                Map<Integer, Long> slotMap = new HashMap<>();
                for (String key : pt.getAllKeys()) {
                    slotMap.put(Integer.parseInt(key), pt.getLong(key));
                }
                data.hotbarSlotLastChanged.put(UUID.fromString(playerIdStr), slotMap);
            }
        }

        if (tag.contains("hotbarSlotLastItem")) {
            CompoundTag hotbarItemTag = tag.getCompound("hotbarSlotLastItem");
            for (String playerIdStr : hotbarItemTag.getAllKeys()) {
                CompoundTag pt = hotbarItemTag.getCompound(playerIdStr);
                Map<Integer, String> slotMap = new HashMap<>();
                for (String key : pt.getAllKeys()) {
                    slotMap.put(Integer.parseInt(key), pt.getString(key));
                }
                data.hotbarSlotLastItem.put(UUID.fromString(playerIdStr), slotMap);
            }
        }

        // Not guarded by contains: getCompound yields an empty compound for a missing key, so
        // absent sections simply add nothing. A player counts as placed exactly when a position
        // was saved for them.
        List<Set<UUID>> structurePlaced = List.of(data.cabinPlaced, data.shelterPlaced, data.foundationPlaced, data.observatoryPlaced, data.chapelPlaced, data.outpostPlaced);
        List<Map<UUID, BlockPos>> structurePosMaps = List.of(data.cabinPosMap, data.shelterPosMap, data.foundationPosMap, data.observatoryPosMap, data.chapelPosMap, data.outpostPosMap);
        for (int s = 0; s < STRUCTURE_NAMES.length; s++) {
            CompoundTag structureTag = tag.getCompound(STRUCTURE_NAMES[s] + "Placed");
            for (String playerIdStr : structureTag.getAllKeys()) {
                structurePlaced.get(s).add(UUID.fromString(playerIdStr));
                structurePosMaps.get(s).put(UUID.fromString(playerIdStr), BlockPos.of(structureTag.getLong(playerIdStr)));
            }
        }

        // Also unguarded, for the same reason. Cabins marked placed but without a time here make
        // getDaysSinceCabinPlaced return 999.
        CompoundTag cabinMillisTag = tag.getCompound("cabinPlacedMillis");
        for (String playerIdStr : cabinMillisTag.getAllKeys()) {
            data.cabinPlacedMillis.put(UUID.fromString(playerIdStr), cabinMillisTag.getLong(playerIdStr));
        }

        return data;
    }
}
