package net.selberix.nexulvorrath.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Paquete servidor → cliente: "activa el jumpscare ahora mismo".
 */
public class JumpscarePacket {

    /**
     * Reads no bytes, matching encode. Any added field must be written and read in the same order.
     */
    public static JumpscarePacket decode(FriendlyByteBuf buf) {
        return new JumpscarePacket();
    }

    public static void encode(JumpscarePacket packet, FriendlyByteBuf buf) {
        // Sin payload
    }
}
