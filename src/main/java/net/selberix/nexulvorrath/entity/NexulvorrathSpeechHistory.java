/*
 * Keeps each speech line's use count and last-use time across server restarts, in one saved-data
 * record held in the overworld's storage. recordUsed bumps the counters on the line object and
 * mirrors them into a compound keyed by the line's position in ALL_LINES, then marks the record
 * dirty so the game writes it. restore copies the stored values back onto the lines, so entries
 * only match while list order stays the same.
 */
package net.selberix.nexulvorrath.entity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class NexulvorrathSpeechHistory extends SavedData {

    private static final String DATA_KEY = "nexulvorrath_speech";

    public static final SavedData.Factory<NexulvorrathSpeechHistory> FACTORY =
            new SavedData.Factory<>(NexulvorrathSpeechHistory::new, NexulvorrathSpeechHistory::load, null);

    /**
     * Always resolves through the server's overworld, so a level from any dimension returns the
     * same instance; computeIfAbsent builds an empty one when nothing is stored, otherwise it
     * reads it through load.
     */
    public static NexulvorrathSpeechHistory get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_KEY);
    }

    public static void restore(ServerLevel level) {
        NexulvorrathSpeechHistory history = get(level);
        CompoundTag data = history.data;
        // Walks registry indices rather than stored keys: an entry whose index is past the list's
        // end is ignored, and a line with no entry keeps its current values. Key "3" restores
        // ALL_LINES.get(3).
        for (int i = 0; i < NexulvorrathSpeechRegistry.ALL_LINES.size(); i++) {
            String key = String.valueOf(i);
            if (data.contains(key)) {
                CompoundTag entry = data.getCompound(key);
                NexulvorrathSpeechRegistry.SpeechLine line = NexulvorrathSpeechRegistry.ALL_LINES.get(i);
                line.timesUsed = entry.getInt("uses");
                line.lastUsedMillis = entry.getLong("lastUsed");
            }
        }
    }

    public static void recordUsed(ServerLevel level, NexulvorrathSpeechRegistry.SpeechLine line) {
        line.timesUsed++;
        line.lastUsedMillis = System.currentTimeMillis();

        // The in-memory counters above change even when the line is not in ALL_LINES; a -1 index
        // only skips persisting them.
        int idx = NexulvorrathSpeechRegistry.ALL_LINES.indexOf(line);
        if (idx < 0) return;

        NexulvorrathSpeechHistory history = get(level);
        CompoundTag entry = new CompoundTag();
        entry.putInt("uses", line.timesUsed);
        entry.putLong("lastUsed", line.lastUsedMillis);
        history.data.put(String.valueOf(idx), entry);
        // Without setDirty the changed compound would not be written at the next save.
        history.setDirty();
    }

    private final CompoundTag data = new CompoundTag();

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Saves a copy, so later edits to the live compound do not alter the tag handed to the
        // writer.
        tag.put("lines", data.copy());
        return tag;
    }

    /**
     * A tag without "lines" yields an empty history; otherwise every stored key is copied as is,
     * including ones restore later ignores.
     */
    private static NexulvorrathSpeechHistory load(CompoundTag tag, HolderLookup.Provider registries) {
        NexulvorrathSpeechHistory h = new NexulvorrathSpeechHistory();
        if (tag.contains("lines")) {
            CompoundTag lines = tag.getCompound("lines");
            for (String key : lines.getAllKeys()) {
                h.data.put(key, lines.get(key));
            }
        }
        return h;
    }
}
