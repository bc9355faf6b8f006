/*
 * Persists the set of milestones that have already fired, as saved data shared through the
 * overworld's storage. tryFire gives a one-time yes per milestone and marks the data dirty. save
 * and load turn the set into and out of a list of enum names.
 */
package net.selberix.nexulvorrath.data;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tracks which "first-time" moments have already fired, so each one
 * only fires once until the data is wiped.
 */
public class NexulvorrathMilestoneData extends SavedData {

    /**
     * Storage key and saved file name. Changing it resets every milestone to unfired.
     */
    private static final String DATA_NAME = "nexulvorrath_milestones";

    public enum Milestone {
        FIRST_NIGHT_SURVIVED,
        FIRST_DEATH,
        FIRST_DIAMOND,
        FIRST_NETHER_PORTAL,
        FIRST_SLEEP,
        FIRST_ATTACK_ON_ENTITY,
        FIRST_CHASE,
        HARDCORE_DEATH_MEMORIAL
    }

    /**
     * EnumSet holds at most one entry per milestone, and its iteration follows declaration order,
     * which is the order save writes.
     */
    private final Set<Milestone> fired = EnumSet.noneOf(Milestone.class);

    /** Returns true the first time a milestone is set, false on every subsequent call. */
    public boolean tryFire(Milestone m) {
        // A repeat call returns false without calling setDirty, so only the first call for a
        // milestone causes a save.
        if (fired.contains(m)) return false;
        fired.add(m);
        setDirty();
        return true;
    }

    /**
     * Read-only check. Unlike tryFire, it never records the milestone.
     */
    public boolean hasFired(Milestone m) { return fired.contains(m); }

    // ---- SavedData boilerplate --------------------------------------

    private static final SavedData.Factory<NexulvorrathMilestoneData> FACTORY =
            new SavedData.Factory<>(
                    NexulvorrathMilestoneData::new,
                    NexulvorrathMilestoneData::load,
                    null
            );

    public static NexulvorrathMilestoneData get(ServerLevel level) {
        // Uses overworld storage, so one set covers the whole server whatever level is passed.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static NexulvorrathMilestoneData load(CompoundTag tag, HolderLookup.Provider provider) {
        NexulvorrathMilestoneData data = new NexulvorrathMilestoneData();
        // A missing "fired" key yields an empty list, so every milestone starts unfired.
        ListTag list = tag.getList("fired", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            try {
                // Names removed from the enum are dropped, so those milestones count as unfired
                // once the data is saved again.
                data.fired.add(Milestone.valueOf(list.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // Skip names that no longer exist in the enum.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // Stores names rather than ordinals, so reordering the enum keeps saved data valid.
        for (Milestone m : fired) list.add(StringTag.valueOf(m.name()));
        tag.put("fired", list);
        return tag;
    }
}
