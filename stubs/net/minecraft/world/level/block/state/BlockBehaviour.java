// Stand-in for Minecraft 1.21.1's BlockBehaviour: a block's physical properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    public static class Properties {
        public SoundType soundType = SoundType.STONE;
        public float destroyTime;
        public boolean hasCollision = true;
        public boolean fullCube = true;
        public boolean isAir;
        public boolean replaceable;
        public boolean noLoot;
        public boolean terrainParticles = true;
        public FluidState fluid = new FluidState(Fluid.EMPTY);

        public static Properties of() { return new Properties(); }

        /** Hardness (negative: unbreakable) and blast resistance: the host breaks blocks at once. */
        public Properties strength(float destroyTime, float explosionResistance) {
            // The explosion resistance is ignored here; Minecraft stores it as well.
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties noLootTable() {
            this.noLoot = true;
            return this;
        }

        public Properties noTerrainParticles() {
            this.terrainParticles = false;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.fullCube = false;
            return this;
        }

        public Properties noOcclusion() {
            this.fullCube = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            // Minecraft's air() only sets isAir; this one also makes the block replaceable and
            // collisionless.
            this.isAir = true;
            this.replaceable = true;
            return noCollission();
        }

        public Properties liquid(Fluid fluid) {
            // Minecraft's liquid() takes no fluid; this one also makes the block replaceable and
            // collisionless.
            this.fluid = new FluidState(fluid);
            return replaceable().noCollission();
        }
    }
}
