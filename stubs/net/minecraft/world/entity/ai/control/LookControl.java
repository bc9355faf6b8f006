// Stand-in for Minecraft 1.21.1's LookControl: turns a mob's head (and, while it stands, its body) to a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private boolean lookAtRequested;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMaxRot, float xMaxRot) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRot, xMaxRot);
    }

    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10.0F, 40.0F); }

    /**
     * The rotation limits are ignored and tick turns at once, unlike Minecraft, which turns at
     * most those degrees per tick.
     */
    public void setLookAt(double x, double y, double z, float yMaxRot, float xMaxRot) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtRequested = true;
    }

    public void tick() {
        if (!lookAtRequested) return;
        lookAtRequested = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI);
        mob.setXRot(pitch);
        if (mob.getNavigation().isDone()) mob.setYRot(yaw);
        else mob.setYHeadRot(yaw);
    }
}
