// Stand-in for Forge's ChannelBuilder: makes a named channel.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;

public class ChannelBuilder {
    private final ResourceLocation name;

    private ChannelBuilder(ResourceLocation name) { this.name = name; }

    public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

    /** One process: client and server always agree. */
    public ChannelBuilder networkProtocolVersion(int version) { return this; }

    public SimpleChannel simpleChannel() { return SimpleChannel.create(name); }
}
