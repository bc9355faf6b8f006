// Stand-in for Minecraft 1.21.1's DefaultAttributes, with the entries that Forge's EntityAttributeCreationEvent adds.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Only these five types get attributes here, whereas Minecraft has them for every vanilla
        // living entity type.
        put(EntityType.ZOMBIE, net.minecraft.world.entity.monster.Zombie.createAttributes().build());
        put(EntityType.SKELETON, net.minecraft.world.entity.monster.Skeleton.createAttributes().build());
        put(EntityType.COW, net.minecraft.world.entity.animal.Cow.createAttributes().build());
        put(EntityType.WOLF, net.minecraft.world.entity.animal.Wolf.createAttributes().build());
        put(EntityType.PLAYER, net.minecraft.world.entity.player.Player.createAttributes().build());
    }

    private DefaultAttributes() {}

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s == null) throw new IllegalStateException("No attributes registered for " + type);
        return s;
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
