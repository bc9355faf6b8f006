// Stand-in for Forge's event bus: finds @SubscribeEvent methods and calls them by event type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus implements IEventBus {
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but takes no single Event");
            }
            m.setAccessible(true);
            handlers.add(new Handler(isClass ? null : target, m, m.getParameterTypes()[0]));
        }
    }

    @Override
    public void post(Event event) {
        // Handlers run in registration order; Forge's priorities and cancellation are not applied
        // here.
        for (Handler h : handlers) {
            if (!h.eventType.isInstance(event)) continue;
            try {
                h.method.invoke(h.owner, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record Handler(Object owner, Method method, Class<?> eventType) {}
}
