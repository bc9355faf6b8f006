/*
 * Creates the mod's network channel and registers three payload-free packet types on it, each with
 * an encoder, a decoder and a main-thread handler. Each handler calls one trigger method on a
 * client class and then marks the packet handled.
 */
package net.selberix.nexulvorrath.network;

import net.selberix.nexulvorrath.client.JumpscareClientHandler;
import net.selberix.nexulvorrath.client.NexulvorrathProximityDistortion;
import net.selberix.nexulvorrath.client.NexulvorrathSilenceHandler;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.SimpleChannel;

public class ModNetworking {

    private static final int PROTOCOL_VERSION = 1;
    /**
     * Null until register() assigns it, so any send must come after registration.
     */
    public static SimpleChannel CHANNEL;

    public static void register() {
        CHANNEL = ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("nexulvorrath", "main"))
                .networkProtocolVersion(PROTOCOL_VERSION)
                .simpleChannel();

        // Message ids come from this counter in registration order, so Jumpscare gets 0, Silence 1
        // and Disorient 2; reordering these blocks changes every id.
        int id = 0;

        // consumerMainThread has the handler run on the main thread instead of the network thread.
        CHANNEL.messageBuilder(JumpscarePacket.class, id++)
                .encoder(JumpscarePacket::encode)
                .decoder(JumpscarePacket::decode)
                .consumerMainThread(ModNetworking::handleJumpscarePacket)
                .add();

        CHANNEL.messageBuilder(SilencePacket.class, id++)
                .encoder(SilencePacket::encode)
                .decoder(SilencePacket::decode)
                .consumerMainThread(ModNetworking::handleSilencePacket)
                .add();

        CHANNEL.messageBuilder(DisorientPacket.class, id++)
                .encoder(DisorientPacket::encode)
                .decoder(DisorientPacket::decode)
                .consumerMainThread(ModNetworking::handleDisorientPacket)
                .add();
    }

    /**
     * The empty packet's contents are ignored because only its arrival matters; setPacketHandled
     * marks the message as consumed.
     */
    private static void handleJumpscarePacket(JumpscarePacket packet, CustomPayloadEvent.Context ctx) {
        JumpscareClientHandler.trigger();
        ctx.setPacketHandled(true);
    }

    private static void handleSilencePacket(SilencePacket packet, CustomPayloadEvent.Context ctx) {
        NexulvorrathSilenceHandler.trigger();
        ctx.setPacketHandled(true);
    }

    private static void handleDisorientPacket(DisorientPacket packet, CustomPayloadEvent.Context ctx) {
        NexulvorrathProximityDistortion.triggerDisorient();
        ctx.setPacketHandled(true);
    }
}
