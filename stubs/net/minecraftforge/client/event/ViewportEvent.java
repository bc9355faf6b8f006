// Stand-in for Forge's ViewportEvent.ComputeCameraAngles: the camera's yaw, pitch and roll of a frame.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

    public static class ComputeCameraAngles extends ViewportEvent {
        /**
         * Only roll is held here; Forge's event also has settable yaw and pitch.
         */
        private float roll;

        public ComputeCameraAngles(Camera camera, double partialTick, float roll) {
            super(camera, partialTick);
            this.roll = roll;
        }

        public float getRoll() { return roll; }

        public void setRoll(float roll) { this.roll = roll; }
    }
}
