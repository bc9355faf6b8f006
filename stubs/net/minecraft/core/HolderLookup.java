// Stand-in for Minecraft 1.21.1's HolderLookup: the registry access that saved data receives (passed through only).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
