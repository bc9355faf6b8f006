// Stand-in for Forge's ForgeHooks and ForgeEventFactory: where the game fires Forge's events.
package net.minecraftforge.common;

import java.util.Collection;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

public final class ForgeHooks {
    private ForgeHooks() {}

    /**
     * Returns nothing, so an amount changed by a handler, or a cancel, is lost; Forge's hook
     * returns the amount to apply.
     */
    public static void onLivingDamage(LivingEntity entity, DamageSource source, float amount) {
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(entity, source, amount));
    }

    /**
     * Whether a handler cancelled the death is not returned, unlike Forge's hook.
     */
    public static void onLivingDeath(LivingEntity entity, DamageSource source) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, source));
    }

    /** The handlers may add drops. */
    public static void onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        // A cancel is not reported back either; Forge's hook returns it.
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops));
    }

    /** MobSpawnEvent.PositionCheck: ALLOW or DENY decide; DEFAULT leaves it to the spawn rules. */
    public static boolean checkSpawnPosition(Mob mob, ServerLevelAccessor level, boolean rulesAllow) {
        MobSpawnEvent.PositionCheck event = new MobSpawnEvent.PositionCheck(mob, level);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() == Event.Result.DEFAULT ? rulesAllow : event.getResult() == Event.Result.ALLOW;
    }

    public static void onPlayerLoggedIn(ServerPlayer player) { MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)); }

    public static void onPlayerLoggedOut(ServerPlayer player) { MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }

    public static void onPlayerChangedDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to));
    }

    public static void onPreServerTick(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Pre(server)); }

    public static void onPostServerTick(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(server)); }
}
