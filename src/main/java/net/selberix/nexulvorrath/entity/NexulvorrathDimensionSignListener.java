/*
 * Places a dark-red oak sign in front of a player who has just entered the Nether or the End,
 * driven by the server's dimension-change event. onPlayerChangedDimension picks the text, a random
 * one of three for the Nether or a fixed one for the End, and ignores every other destination.
 * placeSignInFront then looks for floor two blocks ahead, places the sign facing the player and
 * word-wraps the text onto its front.
 */
package net.selberix.nexulvorrath.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathDimensionSignListener {

    /**
     * Indexed with the player's random source, so each Nether arrival picks one of these three.
     */
    private static final String[] NETHER_MESSAGES = {
            "You aren't safe here.",
            "I followed you.",
            "Did you really think this would stop me?"
    };

    private static final String END_MESSAGE = "This isn't the end. I see you..";

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {

        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        String message;

        if (event.getTo().equals(Level.NETHER)) {
            message = NETHER_MESSAGES[player.getRandom().nextInt(NETHER_MESSAGES.length)];
        } else if (event.getTo().equals(Level.END)) {
            message = END_MESSAGE;
        } else {
            // Any other destination, such as a return to the overworld, places no sign.
            return;
        }

        placeSignInFront(serverLevel, player, message);
    }

    private static void placeSignInFront(
            ServerLevel serverLevel,
            Player player,
            String message) {

        // Posizione davanti al player
        Direction facing = player.getDirection();
        // Two blocks along the player's horizontal facing, at foot level.
        BlockPos signPos = player.blockPosition().relative(facing, 2);

        // Cerca il pavimento
        BlockPos groundPos = null;
        // Tries four heights, from foot level down to three below, and takes the first non-air
        // block with air above; the sign goes in that air block, so a solid block at foot level
        // puts the sign one block higher.
        for (int dy = 0; dy >= -3; dy--) {
            BlockPos candidate = signPos.offset(0, dy, 0);
            if (!serverLevel.getBlockState(candidate).isAir()
                    && serverLevel.getBlockState(candidate.above()).isAir()) {
                groundPos = candidate.above();
                break;
            }
        }

        // No floor in that range, e.g. over a deep drop or inside solid ground, means no sign at
        // all.
        if (groundPos == null) return;

        // Piazza il cartello, con il fronte verso il player
        serverLevel.setBlock(
                groundPos,
                Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION,
                        RotationSegment.convertToSegment(facing.getOpposite())),
                3
        );

        // Scrivi il messaggio, a capo tra le parole: al massimo 15 caratteri per riga
        BlockEntity be = serverLevel.getBlockEntity(groundPos);
        if (be instanceof SignBlockEntity sign) {
            SignText text = new SignText();
            // Ends each run of up to 15 characters at a space or the end of text with a newline;
            // e.g. "Did you really think this would stop me?" becomes "Did you really", "think
            // this" and "would stop me?".
            String[] lines = message.replaceAll("(.{1,15})( |$)", "$1\n").split("\n");
            // A sign shows four lines, so any further wrapped lines are dropped.
            for (int i = 0; i < lines.length && i < 4; i++) {
                // §4 is the dark red formatting code, added to each line separately.
                text = text.setMessage(i, Component.literal("§4" + lines[i]));
            }
            // True writes the front side, which the rotation set above turns toward the player.
            sign.setText(text, true);
        }
    }
}
