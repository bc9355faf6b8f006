// Stand-in for Minecraft 1.21.1's SynchedEntityData: the values of an entity that the game sends to the client's copy.
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<Integer, Object> values = new ConcurrentHashMap<>();

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return (T) values.get(accessor.id()); }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { values.put(accessor.id(), value); }

    /** What the entity data packet does on the client: the copy takes the server entity's values. */
    public void assignValues(SynchedEntityData from) { values.putAll(from.values); }

    public static class Builder {
        private final SynchedEntityData data = new SynchedEntityData();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            data.set(accessor, value);
            return this;
        }

        public SynchedEntityData build() { return data; }
    }
}
