// Stand-in for Forge's MobSpawnEvent.PositionCheck: ALLOW or DENY a spawn position, or DEFAULT to the spawn rules.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class MobSpawnEvent extends LivingEvent {
    private final ServerLevelAccessor level;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.level = level;
    }

    @Override
    public Mob getEntity() { return (Mob) super.getEntity(); }

    public ServerLevelAccessor getLevel() { return level; }

    public static class PositionCheck extends MobSpawnEvent {
        public PositionCheck(Mob mob, ServerLevelAccessor level) { super(mob, level); }

    }
}
