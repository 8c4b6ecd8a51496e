/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The payload codecs of one phase and direction. A packet on the wire is the payload's id as a
 * UTF-8 string followed by what the registered codec writes; read rejects unknown ids and bytes
 * left over after decoding.
 */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>("clientbound configuration");
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>("serverbound configuration");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
    private static final StreamCodec<ByteBuf, String> ID = ByteBufCodecs.stringUtf8(32767);

    private final String name;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** Registering the same codec again is a no-op; a different codec for a taken id is an error. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        StreamCodec<? super B, ? extends CustomPacketPayload> old = codecs.putIfAbsent(type.id(), codec);
        if (old != null && old != codec) throw new IllegalArgumentException(type.id() + " is already registered as " + name + " payload");
    }

    public boolean contains(Identifier id) {
        return codecs.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    public void write(B buffer, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<? super B, CustomPacketPayload> codec = (StreamCodec<? super B, CustomPacketPayload>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException(id + " is not registered as " + name + " payload");
        ID.encode(buffer, id.toString());
        codec.encode(buffer, payload);
    }

    public CustomPacketPayload read(B buffer) {
        Identifier id = Identifier.parse(ID.decode(buffer));
        StreamCodec<? super B, ? extends CustomPacketPayload> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException(id + " is not registered as " + name + " payload");
        CustomPacketPayload payload = codec.decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalArgumentException(id + " payload left " + buffer.readableBytes() + " bytes unread");
        }
        return payload;
    }
}
