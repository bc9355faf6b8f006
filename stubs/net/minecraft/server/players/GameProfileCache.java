// Stand-in for Minecraft 1.21.1's GameProfileCache: the names of players who have joined.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();

    public void add(GameProfile profile) { profiles.put(profile.getId(), profile); }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(profiles.get(id)); }

    public Iterable<GameProfile> all() { return profiles.values(); }
}
