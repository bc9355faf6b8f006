// Stand-in for Forge's SimpleChannel: numbered message types, encoded into a buffer on send and decoded on the client.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * byName and messageClasses have no Forge counterpart; they let callers look up a channel by its
 * name and list the message classes registered on it.
 */
public class SimpleChannel {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();

    private final ResourceLocation name;
    private final Map<Class<?>, MessageType<?>> byClass = new HashMap<>();
    private final Map<Integer, MessageType<?>> byId = new HashMap<>();

    private SimpleChannel(ResourceLocation name) { this.name = name; }

    static SimpleChannel create(ResourceLocation name) {
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The registered channel with this name, or null. */
    public static SimpleChannel byName(ResourceLocation name) { return CHANNELS.get(name); }

    /** The registered message classes, by id. */
    public Map<Integer, Class<?>> messageClasses() {
        Map<Integer, Class<?>> classes = new HashMap<>();
        byId.forEach((id, type) -> classes.put(id, type.type));
        return classes;
    }

    public <MSG> MessageBuilder<MSG> messageBuilder(Class<MSG> type, int id) { return new MessageBuilder<>(this, type, id); }

    /** Encodes the message and sends it to the target's client. */
    @SuppressWarnings("unchecked")
    public <MSG> void send(MSG message, PacketDistributor.PacketTarget target) {
        MessageType<MSG> type = (MessageType<MSG>) byClass.get(message.getClass());
        if (type == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeVarInt(type.id);
        type.encoder.accept(message, buf);
        // Always builds a clientbound packet, so this stub only sends toward clients, while Forge
        // takes the packet's direction from the target.
        target.send().accept(new ClientboundCustomPayloadPacket(name, buf));
    }

    /** On the client: decodes the message and runs its consumer on the client's main thread. */
    public void receive(FriendlyByteBuf buf) { handle(byId.get(buf.readVarInt()), buf); }

    private <MSG> void handle(MessageType<MSG> type, FriendlyByteBuf buf) {
        MSG message = type.decoder.apply(buf);
        Minecraft.getInstance().execute(() -> {
            Minecraft.getInstance().log("[packet] " + type.type.getSimpleName());
            // Each message gets a fresh Context whose setPacketHandled does nothing, so marking a
            // packet handled has no effect here, unlike Forge, which records it.
            type.consumer.accept(message, new CustomPayloadEvent.Context());
        });
    }

    private record MessageType<MSG>(Class<MSG> type, int id, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, CustomPayloadEvent.Context> consumer) {}

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, CustomPayloadEvent.Context> consumer;

        MessageBuilder(SimpleChannel channel, Class<MSG> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            MessageType<MSG> t = new MessageType<>(type, id, encoder, decoder, consumer);
            channel.byClass.put(type, t);
            channel.byId.put(id, t);
        }
    }
}
