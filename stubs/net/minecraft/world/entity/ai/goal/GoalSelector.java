// Stand-in for Minecraft 1.21.1's GoalSelector: runs goals by priority; a goal holds its flags until a more urgent goal takes them.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Lacks Minecraft's disabled control flags, so among flags only one held by an equally or more
 * urgent goal, or by an uninterruptible goal, keeps a goal from starting.
 */
public class GoalSelector {
    private final List<Wrapped> goals = new ArrayList<>();
    private final Map<Goal.Flag, Wrapped> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new Wrapped(priority, goal));
        goals.sort(Comparator.comparingInt(w -> w.priority));
    }

    public void tick() {
        for (Wrapped w : goals) {
            if (w.running && !w.goal.canContinueToUse()) stop(w);
        }
        for (Wrapped w : goals) {
            if (w.running || !canTakeFlags(w) || !w.goal.canUse()) continue;
            for (Goal.Flag f : w.goal.getFlags()) {
                Wrapped holder = lockedFlags.get(f);
                if (holder != null) stop(holder);
                lockedFlags.put(f, w);
            }
            w.running = true;
            w.goal.start();
        }
        for (Wrapped w : goals) {
            if (w.running) w.goal.tick();
        }
    }

    private boolean canTakeFlags(Wrapped w) {
        for (Goal.Flag f : w.goal.getFlags()) {
            Wrapped holder = lockedFlags.get(f);
            if (holder != null && (holder.priority <= w.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    private void stop(Wrapped w) {
        w.running = false;
        w.goal.stop();
        lockedFlags.values().removeIf(h -> h == w);
    }

    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;

        Wrapped(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
