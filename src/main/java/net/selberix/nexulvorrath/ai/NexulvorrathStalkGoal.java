package net.selberix.nexulvorrath.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * AI-цель сталкинга Nexulvorrath.
 *
 * Nexulvorrath стоит на месте и смотрит на ближайшего игрока в радиусе 48 блоков
 * (кроме творческого режима и наблюдателя), пока у неё нет цели.
 * Цель прекращается, когда игрок умирает или сущности назначается цель.
 */
public class NexulvorrathStalkGoal extends Goal {
    private final PathfinderMob entity;
    private LivingEntity targetPlayer;
    /**
     * A radius of 48 blocks, passed to getNearestPlayer as the maximum distance.
     */
    private final double stalkRadius = 48.0;

    public NexulvorrathStalkGoal(PathfinderMob entity) {
        this.entity = entity;
        // Цель занимает только направление взгляда.
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Ищем ближайшего игрока в радиусе сталкинга.
        this.targetPlayer = entity.level().getNearestPlayer(entity, stalkRadius);

        if (targetPlayer instanceof Player player) {
            // Only the nearest player is checked. If that player is in creative or spectator mode,
            // the goal does not start, even when a survival player stands farther away.
            if (player.isCreative() || player.isSpectator()) return false;
            // Не запускаемся, если цель уже назначена.
            return entity.getTarget() == null;
        }

        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Distance and game mode are not rechecked while the goal runs.
        return targetPlayer != null && targetPlayer.isAlive() && entity.getTarget() == null;
    }

    @Override
    public void tick() {
        if (targetPlayer == null) return;

        // Удерживаем взгляд на игроке.
        entity.getLookControl().setLookAt(targetPlayer, 10.0F, entity.getMaxHeadXRot());

        // Никакого перемещения: останавливаем навигацию.
        entity.getNavigation().stop();
    }
}
