// Stand-in for Minecraft 1.21.1's EntityDataSerializers: the kinds of entity data the mod defines.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
