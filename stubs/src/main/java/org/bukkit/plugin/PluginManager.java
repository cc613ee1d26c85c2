/*
 * Stand-in of the Paper server (stubs/): registers listeners and calls their @EventHandler methods
 * for an event, from the lowest priority to the highest.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private record Handler(Listener listener, Method method, Class<?> eventType, int priority, JavaPlugin plugin) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1) continue;
            handlers.add(new Handler(listener, m, m.getParameterTypes()[0], h.priority().ordinal(), plugin));
        }
    }

    /** Hands the event to every handler that takes its type, in priority order. */
    public void callEvent(Object event) {
        handlers.stream()
                .filter(h -> h.eventType().isInstance(event))
                .sorted(Comparator.comparingInt(Handler::priority))
                .forEach(h -> {
                    try {
                        h.method().invoke(h.listener(), event);
                    } catch (InvocationTargetException e) {
                        h.plugin().getLogger().log(Level.SEVERE, "Could not pass "
                                + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                });
    }
}
