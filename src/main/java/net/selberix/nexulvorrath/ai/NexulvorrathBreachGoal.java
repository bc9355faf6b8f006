package net.selberix.nexulvorrath.ai;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Цель AI, при которой Nexulvorrath, имея цель, ломает блок перед собой.
 * Ломает только твёрдые блоки спереди от неё или над ними (1.5 секунды),
 * кроме неразрушимых блоков (бедрока и т.п.) и обсидиана.
 */
public class NexulvorrathBreachGoal extends Goal {
    private final Monster entity;
    private BlockPos targetBlockPos = null;
    private int breakProgressTicks = 0;

    public NexulvorrathBreachGoal(Monster entity) {
        this.entity = entity;
        // The MOVE and LOOK flags keep other goals that need movement or head control from running
        // alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Without a target the goal never starts, so an idle entity never digs.
        if (entity.getTarget() == null) return false;

        // Проверяем блок перед монстром и блок над ним
        BlockPos forwardPos = entity.blockPosition().relative(entity.getDirection());
        // The head-height block is chosen only when the foot-level block ahead, one step in the
        // facing direction, does not qualify.
        BlockPos upperForwardPos = forwardPos.above();

        // Блок должен быть твёрдым, а не жидкостью
        if (isValidTargetBlock(forwardPos)) {
            targetBlockPos = forwardPos;
            return true;
        }
        if (isValidTargetBlock(upperForwardPos)) {
            targetBlockPos = upperForwardPos;
            return true;
        }
        return false;
    }

    private boolean isValidTargetBlock(BlockPos pos) {
        BlockState state = entity.level().getBlockState(pos);
        // An empty collision shape rejects air and passable plants. A destroy speed below 0 marks
        // unbreakable blocks. The fluid check also rejects waterlogged blocks.
        return !state.getCollisionShape(entity.level(), pos).isEmpty() && state.getDestroySpeed(entity.level(), pos) >= 0 && state.getBlock() != Blocks.BEDROCK && state.getBlock() != Blocks.OBSIDIAN && state.getFluidState().isEmpty();
    }

    @Override
    public void start() {
        breakProgressTicks = 0;
    }

    @Override
    public void tick() {
        if (targetBlockPos == null || entity.getTarget() == null) return;

        // Смотрит на блок
        entity.getLookControl().setLookAt(targetBlockPos.getX() + 0.5, targetBlockPos.getY(), targetBlockPos.getZ() + 0.5, 30F, 30F);

        // The counter keeps running if canUse picks a different block on a later tick.
        breakProgressTicks++;

        // Эмулируем дробление блока вместо мгновенного исчезновения, каждые 5 тиков
        if (breakProgressTicks % 5 == 0) {
            BlockState state = entity.level().getBlockState(targetBlockPos);
            entity.level().levelEvent(2001, targetBlockPos, Block.getId(state));
        }

        // 30 тиков (1.5 секунды) — блок ломается
        if (breakProgressTicks >= 30) {
            // Only the server removes the block. On the client the state is just reset.
            if (entity.level() instanceof ServerLevel serverLevel) {
                // с выпадением предметов
                serverLevel.destroyBlock(targetBlockPos, true, entity);
            }
            // Clearing both fields means the next block chosen starts from zero progress.
            targetBlockPos = null;
            breakProgressTicks = 0;
        }
    }

    @Override
    public void stop() {
        // Clearing the state on stop keeps a later start from reusing a stale position.
        targetBlockPos = null;
        breakProgressTicks = 0;
    }
}
