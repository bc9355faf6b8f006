// Stand-in for Minecraft 1.21.1's SpawnGroupData (passed through only).
package net.minecraft.world.entity;

public interface SpawnGroupData {}
