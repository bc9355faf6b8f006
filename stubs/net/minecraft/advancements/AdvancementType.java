// Stand-in for Minecraft 1.21.1's AdvancementType: the frame of an advancement.
package net.minecraft.advancements;

public enum AdvancementType { TASK, CHALLENGE, GOAL }
