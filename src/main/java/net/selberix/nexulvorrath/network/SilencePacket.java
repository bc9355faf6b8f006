/*
 * Payload-free marker packet: its arrival is the signal, so encode writes nothing and decode reads
 * nothing.
 */
package net.selberix.nexulvorrath.network;

import net.minecraft.network.FriendlyByteBuf;

public class SilencePacket {

    public static SilencePacket decode(FriendlyByteBuf buf) {
        return new SilencePacket();
    }

    public static void encode(SilencePacket packet, FriendlyByteBuf buf) {
        // Sin payload
    }
}
