// Stand-in for Minecraft 1.21.1's Camera: at the player's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float roll;

    public void setup(Entity entity) { position = entity.getEyePosition(); }

    public Vec3 getPosition() { return position; }

    public float getRoll() { return roll; }

    public void setRoll(float roll) { this.roll = roll; }
}
