/*
 * Registers the spawn placement rule and the attribute sets for the mod's entity types on the mod
 * event bus. The handlers call get() on the RegistryObjects from ModEntityTypes, so they rely on
 * those types already being registered when these events fire.
 */
package net.selberix.nexulvorrath.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEntitySpawn {

    @SubscribeEvent
    public static void onRegisterSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // REPLACE overrides any placement predicate already registered for this type rather than
        // combining with it. Spawns must then stand on the ground at the no-leaves heightmap
        // height and pass NexulvorrathSpawnPredicate::test.
        event.register(
                ModEntityTypes.NEXULVORRATH.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                NexulvorrathSpawnPredicate::test,
                SpawnPlacementRegisterEvent.Operation.REPLACE
        );
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(
                ModEntityTypes.NEXULVORRATH.get(),
                NexulvorrathEntity.createAttributes().build()
        );
        // FAKE_COW reuses the vanilla cow attribute builder, so it gets the same health and
        // movement values as a normal cow.
        event.put(
                ModEntityTypes.FAKE_COW.get(),
                Cow.createAttributes().build()
        );
    }
}
