package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class NexulvorrathEntity extends Monster implements GeoEntity {
    private boolean isProvoked = false;
    private int playerSprintingTicks = 0;

    private boolean isHallucination = false;
    private boolean isCopy = false;

    /**
     * Builds the second diary: a "Year -847" title page followed by one page per entry.
     */
    private ItemStack createSecondDiaryBook() {
        String[] pages = {
                "Day one. Built near water, like always.",
                "Slept for the first time. Felt safe.",
                "A torch was facing the wrong way. Probably nothing.",
                "Found something I never built. Don't remember placing it.",
                "It stopped making sound for a while today. That was worse than the noise.",
                "I found a journal once, in another world. Someone else's handwriting. Same story.",
                "He finally stopped watching."
        };

        List<Filterable<Component>> bookPages = new ArrayList<>();
        bookPages.add(Filterable.passThrough(Component.literal("Year -847")));
        for (String line : pages) {
            bookPages.add(Filterable.passThrough(Component.literal(line)));
        }

        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough("diary"),
                "unknown",
                0,
                bookPages,
                true
        );

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        return book;
    }

    private int erasureCheckCooldown = 0;

    private boolean isDontAnswerEventActive = false;
    private int dontAnswerTicksRemaining = -1;

    /**
     * After the ontological event, periodically erases all tracked structure blocks and entities
     * of the main target once; afterwards only the final sign step is ticked.
     */
    private void tickErasureSequence() {
        if (level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId == null) {
                return;
            }
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            if (memoryData.isErasureUsed(mainTargetId)) {
                tickFinalRememberedSign(serverLevel, memoryData, mainTargetId);
                return;
            }
            if (!memoryData.isOntologicalEventUsed(mainTargetId)) {
                return;
            }
            if (++erasureCheckCooldown < 1200) {
                return;
            }
            erasureCheckCooldown = 0;
            for (BlockPos pos : memoryData.getTrackedStructureBlocks(mainTargetId)) {
                serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            for (UUID entityId : memoryData.getTrackedStructureEntities(mainTargetId)) {
                Entity entity = serverLevel.getEntity(entityId);
                if (entity != null) {
                    entity.discard();
                }
            }
            memoryData.markErasureUsed(mainTargetId);
            memoryData.beginErasureWait();
        }
    }

    /**
     * Places the "You remembered." sign near the main target once 48 real hours
     * have passed since the erasure, then makes the Don't Answer event eligible.
     */
    private void tickFinalRememberedSign(ServerLevel serverLevel, NexulvorrathMemoryData memoryData, UUID mainTargetId) {
        if (memoryData.isFinalRememberedSignPlaced(mainTargetId)) {
            return;
        }
        long requiredWaitMillis = 172800000L;
        if (memoryData.getRealMillisSinceErasureBegan() < requiredWaitMillis) {
            return;
        }
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }
        BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (signPos == null) {
            return;
        }
        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("\u00a78You"));
            text = text.setMessage(1, Component.literal("\u00a78remembered."));
            signEntity.setText(text, true);
        }
        memoryData.markFinalRememberedSignPlaced(mainTargetId);
        memoryData.markDontAnswerEligible();
    }

    /**
     * While the event runs: looks upward, stands still, sends two lines, then vanishes.
     * Otherwise checks whether the event may start (72 real hours after eligibility,
     * main target within 20 blocks, small random chance).
     */
    private void tickDontAnswer() {
        if (dontAnswerTicksRemaining >= 0) {
            Vec3 upward = position().add(0.0, 20.0, 0.0);
            getLookControl().setLookAt(upward.x, upward.y, upward.z);
            getNavigation().stop();
            if (dontAnswerTicksRemaining == 80 && level() instanceof ServerLevel sl) {
                sendDontAnswerLine(sl, "\u00a70\u00a7lDon't answer.");
            } else if (dontAnswerTicksRemaining == 40 && level() instanceof ServerLevel sl1) {
                sendDontAnswerLine(sl1, "\u00a70\u00a7lEverything I did was so nothing else would notice you first.");
            }
            if (--dontAnswerTicksRemaining <= 0) {
                discard();
            }
            return;
        }
        if (level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId == null) {
                return;
            }
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            if (!memoryData.isDontAnswerUsed(mainTargetId) && memoryData.isFinalRememberedSignPlaced(mainTargetId)) {
                long requiredWaitMillis = 259200000L;
                if (memoryData.getRealMillisSinceDontAnswerEligible() < requiredWaitMillis) {
                    return;
                }
                Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
                if (mainTargetPlayer == null) {
                    return;
                }
                if (random.nextFloat() > 0.01F) {
                    return;
                }
                if (distanceToSqr(mainTargetPlayer) > 400.0) {
                    return;
                }
                isDontAnswerEventActive = true;
                dontAnswerTicksRemaining = 120;
                memoryData.markDontAnswerUsed(mainTargetId);
                memoryData.setReactivationPhase(mainTargetId, NexulvorrathMemoryData.ReactivationPhase.LOCKED_SILENCE);
            }
        }
    }

    private void sendDontAnswerLine(ServerLevel serverLevel, String formattedLine) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }
        Player player = serverLevel.getPlayerByUUID(mainTargetId);
        if (player != null) {
            player.sendSystemMessage(Component.literal(formattedLine));
        }
    }

    /**
     * Once the second diary is placed, rarely places a single "It noticed you." sign near the main target.
     */
    private void tickOtherPresenceSign() {
        if (level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId == null) {
                return;
            }
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            if (!memoryData.isOtherPresenceSignUsed(mainTargetId) && memoryData.isSecondDiaryPlaced(mainTargetId)) {
                if (random.nextFloat() > 0.008F) {
                    return;
                }
                Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
                if (mainTargetPlayer == null) {
                    return;
                }
                BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
                if (signPos == null) {
                    return;
                }
                serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
                if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
                    SignText text = new SignText();
                    text = text.setMessage(0, Component.literal("\u00a75It noticed"));
                    text = text.setMessage(1, Component.literal("\u00a75you."));
                    signEntity.setText(text, true);
                }
                memoryData.markOtherPresenceSignUsed(mainTargetId);
            }
        }
    }

    private void writeFinalStalkerLog(net.minecraft.world.entity.player.Player player) {
        writeFinalStalkerLog((net.minecraft.world.entity.LivingEntity) player);
    }

    private void writeFinalStalkerLog(net.minecraft.world.entity.LivingEntity player) {
        NexulvorrathFileSystem.writeFinalStalkerLog();
    }

    private void writeStalkerLog(net.minecraft.world.entity.player.Player player) {
        NexulvorrathFileSystem.writeStalkerLog(player, playerSprintingTicks, isProvoked);
    }

    /** Overload for living attackers; only players are logged. */
    private void writeStalkerLog(net.minecraft.world.entity.LivingEntity player) {
        if (player instanceof net.minecraft.world.entity.player.Player pl)
            NexulvorrathFileSystem.writeStalkerLog(pl, playerSprintingTicks, isProvoked);
    }

    /**
     * Never lets a hit bring the main target below 4 health; when that floor is hit,
     * it teleports 24 blocks away, drops the target and partly resets suspicion.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        boolean isMainTarget = false;
        if (target instanceof Player player && level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            isMainTarget = mainTargetId != null && mainTargetId.equals(player.getUUID());
        }
        boolean attackLanded = super.doHurtTarget(target);
        if (attackLanded && isMainTarget && target instanceof LivingEntity livingTarget) {
            float floor = 4.0F;
            if (livingTarget.getHealth() < floor && livingTarget.isAlive()) {
                livingTarget.setHealth(floor);
                if (!level().isClientSide && level() instanceof ServerLevel) {
                    BlockPos myPos = blockPosition();
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double dx = Math.cos(angle) * 24.0;
                    double dz = Math.sin(angle) * 24.0;
                    teleportTo(myPos.getX() + dx, myPos.getY(), myPos.getZ() + dz);
                }
                setTarget(null);
                if (level() instanceof ServerLevel sl) {
                    NexulvorrathSavedData.get(sl).partialSuspicionReset();
                }
            }
        }
        return attackLanded;
    }

    // Walks on water unless its target is under water.
    public boolean onClimbable() { return true; }
    @Override
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fs) {
        if (!fs.is(net.minecraft.tags.FluidTags.WATER)) return super.canStandOnFluid(fs);
        LivingEntity target = this.getTarget();
        if (target != null && target.isUnderWater()) return false;
        return true;
    }
    protected float getWaterSlowDown() { return 1.0F; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hallucinations vanish on any hit
        if (isHallucination) {
            if (level().isClientSide()) {
                for (int i = 0; i < 20; i++) {  }
            }
            this.discard();
            return false;
        }
        // Copies vanish on any hit
        if (isCopy) {
            this.discard();
            return false;
        }

        if (source.getEntity() instanceof Player player) {
            if (level() instanceof ServerLevel hurtLevel) {
                // Attack raises aggression and curiosity
                NexulvorrathAttackTrigger.get(hurtLevel).recordAggression(3.0f);
                NexulvorrathAttackTrigger.get(hurtLevel).recordEvent();
                NexulvorrathSavedData.get(hurtLevel).addCuriosity(5f);
                if (NexulvorrathAttackTrigger.get(hurtLevel).getAggressionScore() >= 9f) {
                    NexulvorrathFileSystem.writeRelationConclusion();
                }
                if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                    NexulvorrathMilestoneTracker.fireFirstAttackOnEntity(hurtLevel, sp, this.blockPosition());
                }
            }

            // Usually swaps the held item with a random inventory slot
            ItemStack mainHand = player.getMainHandItem();
            if (!mainHand.isEmpty() && random.nextFloat() < 0.60f) {
                int randomSlot  = random.nextInt(36);
                ItemStack otherItem = player.getInventory().getItem(randomSlot);
                player.getInventory().setItem(player.getInventory().selected, otherItem);
                player.getInventory().setItem(randomSlot, mainHand);
                player.sendSystemMessage(Component.literal("\u00a7c[Error] Main-hand item stack tracking failed. Desynced."));
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public void travel(Vec3 travelVector) {
        if (this.isInWater()) {
            this.setDeltaMovement(this.getDeltaMovement().x, 0.0, this.getDeltaMovement().z);
            this.setPose(net.minecraft.world.entity.Pose.SWIMMING);
        }
        super.travel(travelVector);
    }
}
