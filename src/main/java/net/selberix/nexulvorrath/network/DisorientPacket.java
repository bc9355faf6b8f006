/*
 * Marker packet with no payload: encoding writes nothing and decoding just builds a new empty
 * instance.
 */
package net.selberix.nexulvorrath.network;

import net.minecraft.network.FriendlyByteBuf;

public class DisorientPacket {

    public static DisorientPacket decode(FriendlyByteBuf buf) {
        return new DisorientPacket();
    }

    public static void encode(DisorientPacket packet, FriendlyByteBuf buf) {
        // Sin payload
    }
}
