// Stand-in for Minecraft 1.21.1's MobEffect: a status effect kind.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    MobEffect(String name) { this.name = name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
