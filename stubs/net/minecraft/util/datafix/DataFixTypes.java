// Stand-in for Minecraft 1.21.1's DataFixTypes (passed through only: no data is upgraded).
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, SAVED_DATA_COMMAND_STORAGE }
