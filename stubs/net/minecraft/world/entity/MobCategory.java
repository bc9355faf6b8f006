// Stand-in for Minecraft 1.21.1's MobCategory.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, MISC }
