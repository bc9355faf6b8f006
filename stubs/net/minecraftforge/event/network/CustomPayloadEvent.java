// Stand-in for Forge's CustomPayloadEvent: a mod message received, with its handling context.
package net.minecraftforge.event.network;

import net.minecraftforge.eventbus.api.Event;

public class CustomPayloadEvent extends Event {
    public static class Context {
        /** Every message has its consumer here. */
        public void setPacketHandled(boolean handled) {}

    }
}
