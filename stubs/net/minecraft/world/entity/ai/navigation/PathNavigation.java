// Stand-in for Minecraft 1.21.1's PathNavigation: plain straight-line walking to a point or an entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Entity targetEntity;
    private Vec3 targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /**
     * Always returns true and heads straight at the target, whereas Minecraft plans a path around
     * blocks and returns false when it finds none.
     */
    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity;
        targetPos = null;
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetPos = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public void stop() {
        targetEntity = null;
        targetPos = null;
    }

    public boolean isDone() { return targetEntity == null && targetPos == null; }

    public void tick() {
        Vec3 goal = targetEntity != null ? targetEntity.position() : targetPos;
        if (goal == null) return;
        double dx = goal.x - mob.getX(), dz = goal.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (dist < Math.max(step, 0.5) || (targetEntity != null && !targetEntity.isAlive())) {
            stop();
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        mob.setYRot(yaw);
        mob.setDeltaMovement(dx / dist * step, mob.getDeltaMovement().y, dz / dist * step);
    }
}
