// Stand-in for Minecraft 1.21.1's Goal: one behaviour of a mob, run by a GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public boolean isInterruptable() { return true; }

    public void start() {}

    public void stop() {}

    public void tick() {}

    public void setFlags(EnumSet<Flag> flags) { this.flags = EnumSet.copyOf(flags); }

    public EnumSet<Flag> getFlags() { return flags; }

    public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
