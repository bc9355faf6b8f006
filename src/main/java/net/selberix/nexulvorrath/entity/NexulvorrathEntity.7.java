package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.selberix.nexulvorrath.network.DisorientPacket;
import net.selberix.nexulvorrath.network.ModNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;

public class NexulvorrathEntity extends Monster implements GeoEntity {
    private String pendingMessage = null;

    private int mobMimicryCooldown = 0;

    private int disorientCooldown = 0;

    private boolean wasMovingLastTick = false;
    private int extraFootstepPendingTicks = -1;

    private int confusionGlitchTicksRemaining = -1;

    private UUID causalAttackTargetId = null;

    private static final String[] NON_SEQUITUR_SIGN_MESSAGES = {
        "Wrong direction.", "Not there.", "Too late.", "Already passed.", "Not what you heard."
    };

    private void placeNonSequiturSign(ServerLevel serverLevel) {
        if (causalAttackTargetId == null) return;
        Player player = serverLevel.getPlayerByUUID(causalAttackTargetId);
        if (player == null) return;

        BlockPos signPos = findNearbySignSpot(serverLevel, player);
        if (signPos == null) return;

        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);

        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            String message = NON_SEQUITUR_SIGN_MESSAGES[random.nextInt(NON_SEQUITUR_SIGN_MESSAGES.length)];
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("§8" + message));
            signEntity.setText(text, true);
        }
    }

    private void tickModelViolation() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        memoryData.ensureNightPatternStartSet();

        if (memoryData.isModelViolationUsed(mainTargetId)) return;

        long patternEstablishmentMillis = 259200000L;
        if (memoryData.getMillisSinceNightPatternStart() < patternEstablishmentMillis) return;
        if (!level().isDay()) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        long dayTime = level().getDayTime() % 24000;
        if (dayTime < 5500 || dayTime > 6500) return;

        if (random.nextFloat() > 0.02f) return;
        if (mainTargetPlayer.distanceToSqr(this) > 2500) return;

        level().playSound(null, getX(), getY(), getZ(),
            SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 0.8f, 0.6f);

        mainTargetPlayer.sendSystemMessage(Component.literal("§4It is daylight. I am still here."));

        memoryData.markModelViolationUsed(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "model_violation", mainTargetPlayer.blockPosition(), "daylight_appearance");

        NexulvorrathFileSystem.recordAnomaly(
            "model_violation",
            mainTargetPlayer.blockPosition(),
            "high",
            "pattern broken. daytime appearance confirmed. subject's model is now incorrect."
        );
    }

    private void tickFalseReassurance() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isFalseReassuranceUsed(mainTargetId)) return;

        long requiredCalmMillis = 4L * 24L * 60L * 60L * 1000L;
        if (memoryData.getRealMillisSinceLastEffect(mainTargetId) < requiredCalmMillis) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;
        if (distanceToSqr(mainTargetPlayer) > 400) return;

        Direction behindDirection = mainTargetPlayer.getDirection().getOpposite();
        for (int distance = 1; distance <= 4; distance++) {
            BlockPos candidate = mainTargetPlayer.blockPosition().relative(behindDirection, distance);
            BlockState state = level().getBlockState(candidate);
            if (state.getBlock() instanceof DoorBlock doorBlock && doorBlock.isOpen(state)) {
                doorBlock.setOpen(this, level(), state, candidate, false);
                memoryData.markFalseReassuranceUsed(mainTargetId);
                return;
            }
        }
    }

    private void tickTemporalCertaintyAttack() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isTemporalAttackUsed(mainTargetId)) return;

        String pendingMessage = memoryData.getPendingIntention(mainTargetId);
        if (pendingMessage == null) return;

        Long statedGameTime = memoryData.getPendingIntentionGameTime(mainTargetId);
        if (statedGameTime == null) return;

        long ticksSinceStated = serverLevel.getGameTime() - statedGameTime;
        if (ticksSinceStated < 24000) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;
        if (random.nextFloat() > 0.02f) return;

        BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (signPos == null) return;

        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);

        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("§8You already"));
            text = text.setMessage(1, Component.literal("§8did."));
            signEntity.setText(text, true);
        }

        memoryData.markTemporalAttackUsed(mainTargetId);
    }

    private void tickDiary() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isDiaryPlaced(mainTargetId)) return;
        if (!memoryData.isCatalogRoomPlaced(mainTargetId)) return;
        if (random.nextFloat() > 0.02f) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        List<String> pages = new ArrayList<>();
        List<String> realLines = new ArrayList<>();
        NexulvorrathMemoryData.Milestone firstBlock = memoryData.getMilestone(mainTargetId, "first_block_placed");
        if (firstBlock != null) realLines.add("Day one. " + firstBlock.x + ", " + firstBlock.z + ".");
        NexulvorrathMemoryData.Milestone firstBed = memoryData.getMilestone(mainTargetId, "first_bed_slept");
        if (firstBed != null) realLines.add("Slept for the first time. Felt safe.");
        NexulvorrathMemoryData.Milestone firstDeath = memoryData.getMilestone(mainTargetId, "first_death");
        if (firstDeath != null) realLines.add("Died once. Came back anyway.");

        if (realLines.size() < 2) return;

        int insertAt = random.nextInt(realLines.size() + 1);
        realLines.add(insertAt, "Found the door open again. Don't remember leaving it that way.");
        for (String line : realLines) pages.add(line);

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> bookPages = new ArrayList<>();
        for (String page : pages) bookPages.add(Filterable.passThrough(Component.literal(page)));

        WrittenBookContent content = new WrittenBookContent(
            Filterable.passThrough("diary"),
            "unknown",
            0,
            bookPages,
            true
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);

        BlockPos framePos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (framePos == null) return;

        ItemFrame frame = new ItemFrame(serverLevel, framePos, Direction.UP);
        frame.setItem(book);
        serverLevel.addFreshEntity(frame);

        memoryData.trackStructureEntity(mainTargetId, frame.getUUID());
        memoryData.markDiaryPlaced(mainTargetId);
    }

    private boolean isEligibleForFinalExchange(NexulvorrathMemoryData memoryData, UUID mainTargetId) {
        return memoryData.isWitnessMonumentPlaced(mainTargetId)
            && memoryData.isCatalogRoomPlaced(mainTargetId)
            && memoryData.isDiaryPlaced(mainTargetId)
            && memoryData.isModelViolationUsed(mainTargetId)
            && memoryData.isFalseReassuranceUsed(mainTargetId)
            && memoryData.isConfusionGlitchUsed(mainTargetId)
            && memoryData.isSecondDiaryPlaced(mainTargetId)
            && !memoryData.isOntologicalEventUsed(mainTargetId);
    }

    private int finalExchangePendingTicks = -1;
    private UUID finalExchangeTargetId = null;

    public void onPossibleFinalQuestion(ServerLevel serverLevel, Player player, String rawText) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null || !mainTargetId.equals(player.getUUID())) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!isEligibleForFinalExchange(memoryData, mainTargetId)) return;
        if (distanceToSqr(player) > 900) return;

        String lowerText = rawText.toLowerCase(Locale.ROOT);
        if (!lowerText.contains("what do you want")) return;
        if (finalExchangePendingTicks >= 0) return;

        finalExchangePendingTicks = 100 + random.nextInt(60);
        finalExchangeTargetId = mainTargetId;
    }

    private void tickFinalExchange() {
        if (finalExchangePendingTicks < 0) return;
        finalExchangePendingTicks--;
        if (finalExchangePendingTicks > 0) return;

        if (level() instanceof ServerLevel serverLevel && finalExchangeTargetId != null) {
            Player player = serverLevel.getPlayerByUUID(finalExchangeTargetId);
            if (player != null) {
                player.sendSystemMessage(Component.literal("§0§lTo be remembered correctly."));
                NexulvorrathMemoryData.get(serverLevel).markOntologicalEventUsed(finalExchangeTargetId);
            }
        }
        finalExchangePendingTicks = -1;
        finalExchangeTargetId = null;
    }

    private static final SoundEvent[] MIMICRY_SOUNDS = {
        SoundEvents.ZOMBIE_AMBIENT,
        SoundEvents.SKELETON_AMBIENT,
        SoundEvents.SPIDER_AMBIENT,
        SoundEvents.ENDERMAN_AMBIENT,
        SoundEvents.CREEPER_PRIMED,
        SoundEvents.WITHER_SKELETON_AMBIENT
    };

    private void tickMobMimicry() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        mobMimicryCooldown++;
        if (mobMimicryCooldown < 1800) return;

        mobMimicryCooldown = 0;
        if (random.nextFloat() > 0.2f) return;

        Vec3 behindPos = mainTargetPlayer.position()
            .subtract(mainTargetPlayer.getLookAngle().scale(3.0 + random.nextDouble() * 4.0));
        SoundEvent chosenSound = MIMICRY_SOUNDS[random.nextInt(MIMICRY_SOUNDS.length)];

        level().playSound(null, behindPos.x, behindPos.y, behindPos.z,
            chosenSound, SoundSource.HOSTILE, 0.7f, 0.9f + random.nextFloat() * 0.2f);
    }

    private void tickDisorientEffect() {
        if (!(getTarget() instanceof Player player)) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        disorientCooldown++;
        if (disorientCooldown < 400) return;

        disorientCooldown = 0;
        if (random.nextFloat() > 0.3f) return;

        ModNetworking.CHANNEL.send(
            new DisorientPacket(),
            PacketDistributor.PLAYER.with(serverPlayer)
        );
    }

    private void tickExtraFootstep() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        boolean isMovingNow = mainTargetPlayer.getDeltaMovement().horizontalDistanceSqr() > 0.003;

        if (extraFootstepPendingTicks >= 0) {
            extraFootstepPendingTicks--;
            if (extraFootstepPendingTicks == 0) {
                BlockState underState =
                    level().getBlockState(mainTargetPlayer.blockPosition().below());
                SoundType soundType = underState.getSoundType();
                level().playSound(null,
                    mainTargetPlayer.getX(), mainTargetPlayer.getY(), mainTargetPlayer.getZ(),
                    soundType.getStepSound(), SoundSource.AMBIENT, 0.4f, 1.0f);
            }
        } else if (wasMovingLastTick && !isMovingNow) {
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            if (memoryData.canUseExtraFootstep(mainTargetId) && random.nextFloat() < 0.001f) {
                extraFootstepPendingTicks = 6;
                memoryData.recordExtraFootstepUse(mainTargetId);
            }
        }

        wasMovingLastTick = isMovingNow;
    }

    private void tickConfusionGlitch() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        if (confusionGlitchTicksRemaining >= 0) {
            double angle = (confusionGlitchTicksRemaining * 0.3) % (Math.PI * 2);
            Vec3 lookTarget = position().add(Math.cos(angle) * 5, 0, Math.sin(angle) * 5);
            getLookControl().setLookAt(lookTarget.x, getEyeY(), lookTarget.z);
            getNavigation().stop();
            confusionGlitchTicksRemaining--;
            if (confusionGlitchTicksRemaining < 0) confusionGlitchTicksRemaining = -1;
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null || getTarget() == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isConfusionGlitchUsed(mainTargetId)) return;
        if (!memoryData.isOntologicalEventUsed(mainTargetId)) return;
        if (random.nextFloat() > 0.003f) return;

        confusionGlitchTicksRemaining = 100;
        memoryData.markConfusionGlitchUsed(mainTargetId);
    }

    private void tickSecondDiary() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isSecondDiaryPlaced(mainTargetId)) return;
        if (!memoryData.isConfusionGlitchUsed(mainTargetId)) return;
        if (random.nextFloat() > 0.01f) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        double angle = random.nextDouble() * Math.PI * 2;
        double distance = 600 + random.nextDouble() * 600;
        int shelterX = (int) (mainTargetPlayer.getX() + Math.cos(angle) * distance);
        int shelterZ = (int) (mainTargetPlayer.getZ() + Math.sin(angle) * distance);

        int shelterY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, shelterX, shelterZ);
        BlockPos shelterOrigin = new BlockPos(shelterX, shelterY, shelterZ);

        buildAbandonedShelter(serverLevel, shelterOrigin, memoryData, mainTargetId);
        memoryData.markSecondDiaryPlaced(mainTargetId);
    }

    private void buildAbandonedShelter(ServerLevel serverLevel, BlockPos origin, NexulvorrathMemoryData memoryData, UUID mainTargetId) {
        int width = 4;
        int height = 3;
        int depth = 4;

        List<BlockPos> placedBlocks = new ArrayList<>();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < depth; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    boolean isWall = x == 0 || x == width - 1 || y == 0 || y == height - 1 || z == 0 || z == depth - 1;
                    boolean isDoorGap = x == width / 2 && y == 1 && z == 0;

                    if (isDoorGap) continue;

                    if (isWall) {
                        serverLevel.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        placedBlocks.add(pos);
                    } else {
                        serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }

        BlockPos furnacePos = origin.offset(1, 1, 1);
        BlockPos craftingPos = origin.offset(2, 1, 1);
        serverLevel.setBlock(furnacePos, Blocks.FURNACE.defaultBlockState(), 3);
        serverLevel.setBlock(craftingPos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        placedBlocks.add(furnacePos);
        placedBlocks.add(craftingPos);

        BlockPos chestPos = origin.offset(width - 2, 1, depth - 2);
        serverLevel.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
        placedBlocks.add(chestPos);

        ItemStack diary = createSecondDiaryBook();
        if (serverLevel.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
            chest.setItem(0, diary);
        }

        memoryData.trackStructureBlocks(mainTargetId, placedBlocks);
    }
}
