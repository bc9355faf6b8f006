/*
 * Creates a deferred entity-type registry under the "nexulvorrath" namespace with two entries.
 * NEXULVORRATH is a monster-category type with a 0.6 by 1.8 hitbox, and FAKE_COW is a
 * creature-category type with a 0.9 by 1.4 hitbox. The builder lambdas run only once
 * register(IEventBus) has attached the registry and Forge fires registration.
 */
package net.selberix.nexulvorrath.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "nexulvorrath");

    /**
     * The registry name and the id passed to build() are the same string for each entry.
     */
    public static final RegistryObject<EntityType<NexulvorrathEntity>> NEXULVORRATH =
            ENTITY_TYPES.register("nexulvorrath",
                    () -> EntityType.Builder.of(NexulvorrathEntity::new, MobCategory.MONSTER)
                            .sized(0.6F, 1.8F)
                            .build("nexulvorrath"));

    public static final RegistryObject<EntityType<NexulvorrathFakeCow>> FAKE_COW =
            ENTITY_TYPES.register("fake_cow",
                    () -> EntityType.Builder.of(NexulvorrathFakeCow::new, MobCategory.CREATURE)
                            .sized(0.9F, 1.4F)
                            .build("fake_cow"));

    /**
     * Call this once with the mod event bus during setup. Until then the RegistryObjects above
     * have no value and get() on them fails.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
