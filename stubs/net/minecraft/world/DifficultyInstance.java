// Stand-in for Minecraft 1.21.1's DifficultyInstance (passed through only).
package net.minecraft.world;

public class DifficultyInstance {}
