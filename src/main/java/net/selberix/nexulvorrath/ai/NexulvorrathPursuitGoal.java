package net.selberix.nexulvorrath.ai;

import java.util.EnumSet;

import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * AI-цель преследования для Nexulvorrath.
 *
 * Цель состоит исключительно из движения к игроку-цели и направления взгляда на него;
 * атаки здесь нет.
 */
public class NexulvorrathPursuitGoal extends Goal {

    private final NexulvorrathEntity entity;
    private Player targetPlayer;

    /**
     * Multiplies the entity's movement speed attribute, so 1.4 is 40% above base.
     */
    private static final double CHASE_SPEED = 1.4;

    public NexulvorrathPursuitGoal(NexulvorrathEntity entity) {
        this.entity = entity;
        // Перехватывает управление только перемещением и направлением взгляда.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only player targets are chased. Any other target leaves this goal unused.
        if (entity.getTarget() instanceof Player player) {
            this.targetPlayer = player;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Преследование продолжается до тех пор, пока цель валидна.
        return targetPlayer != null && targetPlayer.isAlive() && entity.getTarget() != null;
    }

    @Override
    public void stop() {
        this.targetPlayer = null;
        // Сбрасываем навигацию, чтобы Nexulvorrath не продолжала идти по старому пути.
        entity.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (targetPlayer == null) return;

        // Направление взгляда
        entity.getLookControl().setLookAt(targetPlayer, 30.0F, entity.getMaxHeadXRot());

        // Перемещение
        entity.getNavigation().moveTo(targetPlayer, CHASE_SPEED);
    }
}
