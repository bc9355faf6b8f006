/*
 * Finds a standing spot and places one of six structure templates from the "nexulvorrath"
 * namespace. findStructureLocation samples random points in a ring around a position and returns
 * the first one on solid, non-liquid, roughly level ground, or null. placeStructure loads the
 * template, picks a random rotation and places it, reporting failure as false instead of throwing.
 * Each build method fixes one template id, so callers locate a spot first and then pass it as the
 * origin.
 */
package net.selberix.nexulvorrath.entity;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NexulvorrathStructureBuilder {

    private static final Logger LOGGER = LogManager.getLogger("Nexulvorrath");

    public static final ResourceLocation ABANDONED_CABIN =
        ResourceLocation.fromNamespaceAndPath("nexulvorrath", "abandoned_cabin");

    public static final ResourceLocation DEVELOPED_SHELTER =
        ResourceLocation.fromNamespaceAndPath("nexulvorrath", "developer_shelter");

    public static final ResourceLocation THE_FOUNDATION =
        ResourceLocation.fromNamespaceAndPath("nexulvorrath", "the_foundation");

    public static final ResourceLocation THE_OBSERVATORY =
        ResourceLocation.fromNamespaceAndPath("nexulvorrath", "the_observatory");

    public static final ResourceLocation THE_CHAPEL =
        ResourceLocation.fromNamespaceAndPath("nexulvorrath", "the_chapel");

    public static final ResourceLocation THE_OUTPOST =
        ResourceLocation.fromNamespaceAndPath("nexulvorrath", "the_outpost");

    public static BlockPos findStructureLocation(ServerLevel level, BlockPos playerPos,
                                                   int minDist, int maxDist, Random rand) {
        // Up to 64 tries; each point lies at a uniform angle and at a distance between minDist and
        // maxDist, truncated to whole blocks.
        for (int attempt = 0; attempt < 64; attempt++) {
            double angle = rand.nextDouble() * Math.PI * 2;
            double dist  = minDist + rand.nextDouble() * (maxDist - minDist);

            int x = playerPos.getX() + (int)(Math.cos(angle) * dist);
            int z = playerPos.getZ() + (int)(Math.sin(angle) * dist);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            // Drops heights at or below 0 and at or above 250.
            if (y <= 0 || y >= 250) continue;

            BlockPos candidate = new BlockPos(x, y, z);
            BlockState ground = level.getBlockState(candidate.below());

            // The block under the heightmap cell must be solid and the cell itself must hold no
            // liquid, so open water is rejected.
            if (!ground.isSolid()) continue;
            if (level.getBlockState(candidate).liquid()) continue;

            // Reject spots where the surrounding 7x7 terrain varies by more than 3 blocks
            boolean flat = true;
            // The flat flag in both loop conditions stops at the first column too far off: with
            // the centre at 70, a neighbour at 74 differs by 4 and ends the check.
            for (int dx = -3; dx <= 3 && flat; dx++) {
                for (int dz = -3; dz <= 3 && flat; dz++) {
                    int ny = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                    if (Math.abs(ny - y) > 3) flat = false;
                }
            }

            if (!flat) continue;
            return candidate;
        }
        return null;
    }

    public static boolean placeStructure(ServerLevel level, ResourceLocation structureId,
                                          BlockPos origin, Random rand) {
        try {
            StructureTemplateManager mgr = level.getStructureManager();
            StructureTemplate template = mgr.getOrCreate(structureId);
            if (template == null) return false;

            Rotation[] rotations = {
                Rotation.NONE,
                Rotation.CLOCKWISE_90,
                Rotation.CLOCKWISE_180,
                Rotation.COUNTERCLOCKWISE_90
            };
            // rand only picks the rotation; template processing during placement uses
            // level.random.
            Rotation rotation = rotations[rand.nextInt(rotations.length)];

            // Mirroring is off, and setIgnoreEntities(false) makes entities saved in the template
            // spawn too.
            StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(Mirror.NONE)
                .setIgnoreEntities(false);

            // The second origin is the rotation pivot, so the structure turns about the origin
            // block. Flag 2 sends block changes to clients without neighbour updates.
            return template.placeInWorld(level, origin, origin, settings, level.random, 2);

        } catch (Exception e) {
            // The exception as last argument makes log4j log its stack trace after filling both
            // placeholders.
            LOGGER.warn("[NEXULVORRATH] Structure {} could not be placed at {}", structureId, origin, e);
            return false;
        }
    }

    /**
     * Each build method delegates to placeStructure with its template id and returns that result
     * unchanged.
     */
    public static boolean buildAbandonedCabin(ServerLevel level, BlockPos origin, Random rand) {
        return placeStructure(level, ABANDONED_CABIN, origin, rand);
    }

    public static boolean buildDevelopedShelter(ServerLevel level, BlockPos origin, Random rand) {
        return placeStructure(level, DEVELOPED_SHELTER, origin, rand);
    }

    public static boolean buildFoundation(ServerLevel level, BlockPos origin, Random rand) {
        return placeStructure(level, THE_FOUNDATION, origin, rand);
    }

    public static boolean buildObservatory(ServerLevel level, BlockPos origin, Random rand) {
        return placeStructure(level, THE_OBSERVATORY, origin, rand);
    }

    public static boolean buildChapel(ServerLevel level, BlockPos origin, Random rand) {
        return placeStructure(level, THE_CHAPEL, origin, rand);
    }

    public static boolean buildOutpost(ServerLevel level, BlockPos origin, Random rand) {
        return placeStructure(level, THE_OUTPOST, origin, rand);
    }
}
