// Stand-in for Minecraft 1.21.1's DataFixTypes: the type of SavedData.Factory's data fix argument, which the mod leaves null.
package net.minecraft.util.datafix;

public enum DataFixTypes {}
