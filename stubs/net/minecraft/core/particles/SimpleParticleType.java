// Stand-in for Minecraft 1.21.1's SimpleParticleType: a particle kind without options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String name;

    SimpleParticleType(String name) { this.name = name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
