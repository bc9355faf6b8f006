package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class NexulvorrathEntity extends Monster implements GeoEntity {
    public enum PresenceMode {
        PASSIVE_OBSERVATION,
        DISTANT_PRESENCE,
        LOCALIZED_PRESENCE,
        FULL_MANIFESTATION
    }

    private int structureCopyCheckCooldown = 0;
    private int impossibleObservationCooldown = 0;
    private int catalogRoomCooldown = 0;
    private int petStaringCooldown = 0;
    private int petRenamingCooldown = 0;
    private int causalAttackCooldown = 0;
    private int causalAttackPendingSignTicks = -1;
    private java.util.UUID causalAttackTargetId = null;

    // Pets currently forced to look at a fixed point, keyed by pet UUID
    private final java.util.Map<java.util.UUID, Vec3> activeStaringPets = new java.util.HashMap<>();
    private int staringTicksRemaining = -1;

    private void tickStructureCopying() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!memoryData.canUseStructureCopy(mainTargetId)) {
            return;
        }

        structureCopyCheckCooldown++;
        if (structureCopyCheckCooldown < 600) {
            return;
        }
        structureCopyCheckCooldown = 0;

        List<BlockPos> placements = memoryData.getRecentPlacements(mainTargetId);
        if (placements.size() < 20) {
            return;
        }

        Long lastPlacementTime = memoryData.getLastPlacementGameTime(mainTargetId);
        if (lastPlacementTime == null) {
            return;
        }

        long ticksSinceLastPlacement = serverLevel.getGameTime() - lastPlacementTime;
        if (ticksSinceLastPlacement < 1200) {
            return;
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (BlockPos pos : placements) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        if (sizeX > 16 || sizeY > 12 || sizeZ > 16 || sizeX < 2 || sizeZ < 2) {
            memoryData.clearRecentPlacements(mainTargetId);
            return;
        }

        BlockPos origin = new BlockPos(minX, minY, minZ);
        StructureTemplate template = new StructureTemplate();
        template.fillFromWorld(serverLevel, origin, new Vec3i(sizeX, sizeY, sizeZ), true, null);

        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = 400.0 + random.nextDouble() * 400.0;
        int targetX = (int) (origin.getX() + Math.cos(angle) * distance);
        int targetZ = (int) (origin.getZ() + Math.sin(angle) * distance);
        int targetY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetX, targetZ);
        BlockPos targetOrigin = new BlockPos(targetX, targetY, targetZ);

        StructurePlaceSettings settings = new StructurePlaceSettings();
        template.placeInWorld(serverLevel, targetOrigin, targetOrigin, settings, random, 2);
        introduceCopyFlaw(serverLevel, targetOrigin, sizeX, sizeY, sizeZ);

        memoryData.recordStructureCopyUse(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.clearRecentPlacements(mainTargetId);
        memoryData.logEvent(mainTargetId, "structure_copy", targetOrigin,
            "size:" + sizeX + "x" + sizeY + "x" + sizeZ);

        NexulvorrathFileSystem.recordAnomaly("structure_copy", targetOrigin, "high",
            "build replicated at remote coordinates. size: " + sizeX + "x" + sizeY + "x" + sizeZ);
        NexulvorrathFileSystem.recordEventAnchor(
            "replicated_build_" + targetOrigin.getX() + "_" + targetOrigin.getZ(),
            targetOrigin,
            "location where subject's structure was reproduced");
    }

    // Makes one small change to the copied build so it is not quite identical
    private void introduceCopyFlaw(ServerLevel serverLevel, BlockPos origin, int sizeX, int sizeY, int sizeZ) {
        for (int attempt = 0; attempt < 10; attempt++) {
            int x = random.nextInt(sizeX);
            int y = random.nextInt(sizeY);
            int z = random.nextInt(sizeZ);
            BlockPos pos = origin.offset(x, y, z);
            BlockState state = serverLevel.getBlockState(pos);
            if (state.is(Blocks.OAK_PLANKS)) {
                serverLevel.setBlock(pos, Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
                return;
            }
            if (state.is(Blocks.COBBLESTONE)) {
                serverLevel.setBlock(pos, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
                return;
            }
            if (state.is(Blocks.STONE_BRICKS)) {
                serverLevel.setBlock(pos, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
                return;
            }
            if (!state.isAir() && state.getBlock() instanceof DoorBlock doorBlock) {
                doorBlock.setOpen(this, serverLevel, state, pos, true);
                return;
            }
        }
    }

    private void tickImpossibleObservation() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!memoryData.canUseImpossibleObservation(mainTargetId)) {
            return;
        }

        impossibleObservationCooldown++;
        if (impossibleObservationCooldown < 12000) {
            return;
        }
        impossibleObservationCooldown = 0;

        if (random.nextFloat() > 0.08f) {
            return;
        }

        NexulvorrathMemoryData.Milestone farthest = memoryData.getFarthestPlacement(mainTargetId);
        if (farthest == null) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer != null) {
            BlockPos farthestPos = new BlockPos(farthest.x, farthest.y, farthest.z);
            if (mainTargetPlayer.distanceToSqr(farthestPos.getX(), farthestPos.getY(), farthestPos.getZ()) < 64.0 * 64.0) {
                return;
            }
        }

        BlockPos topPos = new BlockPos(farthest.x, farthest.y + 1, farthest.z);
        if (serverLevel.getBlockState(topPos).isAir()) {
            serverLevel.setBlock(topPos, Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
            memoryData.recordImpossibleObservationUse(mainTargetId);
            memoryData.noteEffectFired(mainTargetId);
            memoryData.logEvent(mainTargetId, "impossible_observation", topPos, "crying_obsidian_placed");

            NexulvorrathFileSystem.recordAnomaly("impossible_observation", topPos, "high",
                "marker placed at farthest recorded venture");
            NexulvorrathFileSystem.recordEventAnchor("farthest_venture", topPos,
                "subject's most remote recorded position. marked.");
        }
    }

    private void tickCatalogRoom() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!this.isAllowedInMode(PresenceMode.FULL_MANIFESTATION)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isCatalogRoomPlaced(mainTargetId) || !memoryData.isWitnessMonumentPlaced(mainTargetId)) {
            return;
        }

        catalogRoomCooldown++;
        if (catalogRoomCooldown < 6000) {
            return;
        }
        catalogRoomCooldown = 0;

        if (random.nextFloat() > 0.05f) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        List<ItemStack> namedItems = new ArrayList<>();
        List<ItemStack> otherItems = new ArrayList<>();
        for (int i = 0; i < mainTargetPlayer.getInventory().getContainerSize(); i++) {
            ItemStack stack = mainTargetPlayer.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.has(DataComponents.CUSTOM_NAME)) {
                namedItems.add(stack.copy());
            } else {
                otherItems.add(stack.copy());
            }
        }
        for (int i = 0; i < 4; i++) {
            ItemStack armorPiece = mainTargetPlayer.getInventory().getArmor(i);
            if (!armorPiece.isEmpty()) {
                otherItems.add(armorPiece.copy());
            }
        }

        // Named items always go in; other items only fill up to nine
        List<ItemStack> toDisplay = new ArrayList<>(namedItems);
        for (ItemStack stack : otherItems) {
            if (toDisplay.size() >= 9) break;
            toDisplay.add(stack);
        }
        if (toDisplay.isEmpty()) {
            return;
        }

        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = 300.0 + random.nextDouble() * 300.0;
        int roomX = (int) (mainTargetPlayer.getX() + Math.cos(angle) * distance);
        int roomZ = (int) (mainTargetPlayer.getZ() + Math.sin(angle) * distance);
        int roomY = 20 + random.nextInt(20);
        BlockPos roomOrigin = new BlockPos(roomX, roomY, roomZ);

        buildCatalogRoom(serverLevel, roomOrigin, toDisplay, memoryData, mainTargetId);
        memoryData.markCatalogRoomPlaced(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "catalog_room", roomOrigin,
            "item_count:" + toDisplay.size());

        NexulvorrathFileSystem.recordAnomaly("catalog_room", roomOrigin, "high",
            "specimen room constructed underground. items catalogued: " + toDisplay.size());
        NexulvorrathFileSystem.recordEventAnchor("catalog_room", roomOrigin,
            "underground specimen chamber. subject has not found it.");
        savedData.recordStressEvent("catalog_room");
    }

    private void buildCatalogRoom(ServerLevel serverLevel, BlockPos origin,
            List<ItemStack> items, NexulvorrathMemoryData memoryData, java.util.UUID mainTargetId) {
        int width = 5;
        int height = 4;
        int depth = 5;

        List<BlockPos> placedBlocks = new ArrayList<>();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < depth; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    boolean isWall = x == 0 || x == width - 1 || y == 0 || y == height - 1 || z == 0 || z == depth - 1;
                    if (isWall) {
                        serverLevel.setBlock(pos, Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 3);
                        placedBlocks.add(pos);
                    } else {
                        serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }

        int frameY = origin.getY() + 1;
        int x = 1, placed = 0;
        while (x < width - 1 && placed < items.size()) {
            BlockPos framePos = origin.offset(x, frameY - origin.getY(), 1);
            ItemFrame frame = new ItemFrame(serverLevel, framePos, Direction.SOUTH);
            frame.setItem(items.get(placed));
            serverLevel.addFreshEntity(frame);
            memoryData.trackStructureEntity(mainTargetId, frame.getUUID());
            placed++;
            x++;
        }

        BlockPos signPos = origin.offset(width / 2, 1, depth - 2);
        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        placedBlocks.add(signPos);

        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("§8catalogued."));
            signEntity.setText(text, true);
        }

        memoryData.trackStructureBlocks(mainTargetId, placedBlocks);
    }

    private void tickPetStaring() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (staringTicksRemaining >= 0) {
            for (java.util.Map.Entry<java.util.UUID, Vec3> entry : new java.util.HashMap<>(activeStaringPets).entrySet()) {
                Entity pet = serverLevel.getEntity(entry.getKey());
                if (pet instanceof Mob mob && mob.isAlive()) {
                    Vec3 target = entry.getValue();
                    mob.getLookControl().setLookAt(target.x, target.y, target.z);
                }
            }
            staringTicksRemaining--;
            if (staringTicksRemaining < 0) {
                activeStaringPets.clear();
            }
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        petStaringCooldown++;
        if (petStaringCooldown < 2400) {
            return;
        }
        petStaringCooldown = 0;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        List<TamableAnimal> ownedPets = new ArrayList<>();
        for (TamableAnimal pet : level().getEntitiesOfClass(TamableAnimal.class, mainTargetPlayer.getBoundingBox().inflate(48.0))) {
            if (pet.isTame() && mainTargetId.equals(pet.getOwnerUUID())) {
                ownedPets.add(pet);
            }
        }
        if (ownedPets.isEmpty()) {
            return;
        }

        boolean doSimultaneous = !memoryData.isSimultaneousStaringUsed(mainTargetId)
                && memoryData.isCatalogRoomPlaced(mainTargetId)
                && random.nextFloat() < 0.10f
                && ownedPets.size() >= 2;

        if (doSimultaneous) {
            Vec3 fixedPoint = mainTargetPlayer.position().add((random.nextDouble() * 10.0) - 5.0, 0.0, (random.nextDouble() * 10.0) - 5.0);
            for (TamableAnimal pet : ownedPets) {
                activeStaringPets.put(pet.getUUID(), fixedPoint);
            }
            staringTicksRemaining = 200;
            memoryData.markSimultaneousStaringUsed(mainTargetId);
            memoryData.noteEffectFired(mainTargetId);
        } else if (random.nextFloat() < 0.30f) {
            TamableAnimal chosen = ownedPets.get(random.nextInt(ownedPets.size()));
            Vec3 fixedPoint = chosen.position().add((random.nextDouble() * 6.0) - 3.0, 0.0, (random.nextDouble() * 6.0) - 3.0);
            activeStaringPets.put(chosen.getUUID(), fixedPoint);
            staringTicksRemaining = 140;
        }
    }

    private static final String[] REPLACEMENT_PET_NAMES = {
        "Watcher", "Stranger", "Visitor", "Other", "Quiet"
    };

    private void tickPetRenaming() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        petRenamingCooldown++;
        if (petRenamingCooldown < 6000) {
            return;
        }
        petRenamingCooldown = 0;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        for (TamableAnimal pet : level().getEntitiesOfClass(TamableAnimal.class, mainTargetPlayer.getBoundingBox().inflate(48.0))) {
            if (!pet.isTame() || !mainTargetId.equals(pet.getOwnerUUID()) || pet.getCustomName() == null) {
                continue;
            }
            memoryData.recordPetOriginalName(pet.getUUID(), pet.getCustomName().getString());
            if (memoryData.isPetRenamed(pet.getUUID()) || random.nextFloat() > 0.04f) {
                continue;
            }
            // Only rename pets the player cannot currently see
            if (mainTargetPlayer.hasLineOfSight(pet)) {
                continue;
            }

            String newName = REPLACEMENT_PET_NAMES[random.nextInt(REPLACEMENT_PET_NAMES.length)];
            pet.setCustomName(Component.literal(newName));
            memoryData.markPetRenamed(pet.getUUID());
            memoryData.noteEffectFired(mainTargetId);
            return;
        }
    }

    private static final String[] NON_SEQUITUR_SIGN_MESSAGES = {
        "Wrong direction.", "Not there.", "Too late.",
        "Already passed.", "Not what you heard."
    };

    private void tickCausalCertaintyAttack() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A footstep was already played; count down to the delayed sign
        if (causalAttackPendingSignTicks >= 0) {
            causalAttackPendingSignTicks--;
            if (causalAttackPendingSignTicks <= 0) {
                placeNonSequiturSign(serverLevel);
                causalAttackPendingSignTicks = -1;
                causalAttackTargetId = null;
            }
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!memoryData.canUseCausalAttack(mainTargetId)) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        causalAttackCooldown++;
        if (causalAttackCooldown < 4800) {
            return;
        }
        causalAttackCooldown = 0;

        if (random.nextFloat() > 0.10f) {
            return;
        }

        Vec3 footstepPos = mainTargetPlayer.position().add(
            (random.nextDouble() * 8.0) - 4.0, 0.0, (random.nextDouble() * 8.0) - 4.0);
        level().playSound(null, footstepPos.x, footstepPos.y, footstepPos.z,
            SoundEvents.STONE_STEP, SoundSource.AMBIENT, 0.5f, 1.0f + random.nextFloat() * 0.3f);

        causalAttackTargetId = mainTargetId;
        causalAttackPendingSignTicks = 2400 + random.nextInt(3600);

        memoryData.recordCausalAttackUse(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "causal_attack", mainTargetPlayer.blockPosition(), "phantom_footstep");

        NexulvorrathFileSystem.recordAnomaly("causal_attack", mainTargetPlayer.blockPosition(), "medium",
            "phantom audio placed. subject unaware of source.");
    }
}
