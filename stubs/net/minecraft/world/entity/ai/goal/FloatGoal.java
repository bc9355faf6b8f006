// Stand-in for Minecraft 1.21.1's FloatGoal: swims up while in water.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() { return mob.isInWater(); }

    /**
     * This jumps every tick, while Minecraft's FloatGoal jumps on about 80% of ticks.
     */
    @Override
    public void tick() { mob.setJumping(true); }

    @Override
    public void stop() { mob.setJumping(false); }
}
