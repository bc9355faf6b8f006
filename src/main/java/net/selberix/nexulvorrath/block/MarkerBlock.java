package net.selberix.nexulvorrath.block;

import java.util.UUID;
import java.util.function.Consumer;

import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathMarkerData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerReactions;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;

/**
 * Блок-метка Nexulvorrath.
 *
 * Прочный, беззвучный, без лута и частиц. Разрушение игроком записывается
 * в SavedData и в журнал наблюдений.
 */
public class MarkerBlock extends Block {

    /**
     * Volume 0 with pitch 1 means the stone sounds are referenced but never heard.
     */
    private static final SoundType SILENT = new SoundType(
            0.0F, 1.0F,
            SoundEvents.STONE_BREAK,
            SoundEvents.STONE_STEP,
            SoundEvents.STONE_PLACE,
            SoundEvents.STONE_HIT,
            SoundEvents.STONE_FALL
    );

    public MarkerBlock() {
        // Hardness 15 makes breaking slow. Blast resistance 1200 keeps explosions from removing
        // the block.
        super(BlockBehaviour.Properties.of()
                .strength(15.0F, 1200.0F)
                .sound(SILENT)
                .noLootTable()          // Ничего не выпадает
                // Без частиц ландшафта
                .noTerrainParticles()
        );
    }

    /**
     * Вызывается при уничтожении блока игроком.
     * Записывает разрушение и реакции на него.
     * @param level - текущий уровень
     * @param pos - позиция блока
     * @param state - состояние блока в момент разрушения
     * @param player - игрок, который сломал блок
     * @return результат базовой реализации
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos,
                                        BlockState state, Player player) {
        // Marker records live in server SavedData, so client calls do nothing here.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Записываем причину разрушения.
            NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(serverLevel);
            // The returned record supplies the reason and detail used by every observation line
            // below.
            NexulvorrathMarkerData.BreakRecord record = markerData.recordBreak(player.getUUID(), pos);

            // Каждый тип разрушения ставит в очередь реакций игрока свою строку.
            NexulvorrathPendingMarkerReactions.get(serverLevel).enqueue(player.getUUID(), record.reason.name());

            // Кто сломал метку, определяет ответ Nexulvorrath
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            // With no main target set, neither branch runs and only MARKER_BROKEN is logged.
            UUID mainTargetId = savedData.getMainTargetId();

            if (mainTargetId != null && mainTargetId.equals(player.getUUID())) {
                // РАЗРУШЕНИЕ СВОЕЙ МЕТКИ — самое значимое событие
                savedData.applyOwnMarkerBreakEffects();
                // ломание своей метки — сильное нарушение границы
                NexulvorrathAttackTrigger.get(serverLevel).recordBoundaryViolation(2.0F);
                // The boundary violation above carries a weight of 2.0 for the owner breaking
                // their own marker.
                NexulvorrathFileSystem.appendObservation(
                        "OWN_MARKER_BROKEN", pos,
                        "reason:" + record.reason.name().toLowerCase()
                );
            } else if (mainTargetId != null) {
                // РАЗРУШЕНИЕ МЕТКИ ДРУГИМ ИГРОКОМ — вторичная вовлечённость
                boolean firstTime = !savedData.isSecondarySubject(player.getUUID());
                // firstTime is read before marking. The first break by a player logs NOTICED, and
                // later breaks log REPEAT.
                savedData.markSecondarySubject(player.getUUID());
                NexulvorrathFileSystem.appendObservation(
                        firstTime ? "SECONDARY_SUBJECT_NOTICED" : "SECONDARY_SUBJECT_REPEAT",
                        pos,
                        "player:" + player.getName().getString()
                                + " reason:" + record.reason.name().toLowerCase()
                );
            }

            // Logged for every break in addition to any owner or secondary line, so one break can
            // write two observations.
            NexulvorrathFileSystem.appendObservation(
                    "MARKER_BROKEN", pos,
                    "breaker:" + player.getName().getString()
                            + " reason:" + record.reason.name().toLowerCase()
                            + (record.detail.isEmpty() ? "" : " detail:" + record.detail)
            );
        }

        // The vanilla behaviour runs only after all records are written.
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Подавляем частицы удара и разрушения через клиентское расширение Forge
     * {@link IClientBlockExtensions}.
     */
    @Override
    public void initializeClient(Consumer<IClientBlockExtensions> consumer) {
        // Returning true tells Forge the effects were handled, so vanilla hit and break particles
        // are skipped.
        consumer.accept(new IClientBlockExtensions() {
            @Override
            @OnlyIn(Dist.CLIENT)
            public boolean addHitEffects(BlockState state, Level level,
                                         HitResult target, ParticleEngine engine) {
                return true; // подавляем частицы удара
            }

            @Override
            @OnlyIn(Dist.CLIENT)
            public boolean addDestroyEffects(BlockState state, Level level,
                                             BlockPos pos, ParticleEngine engine) {
                return true; // подавляем частицы разрушения
            }
        });
    }
}
