// Stand-in for Minecraft 1.21.1's EntityDataSerializer: the kind of value an entity data slot holds.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
