/*
 * Stand-in for the Spigot API, not the real thing: finds the @EventHandler methods of a listener
 * and calls them for each event whose class is their parameter's class or a subclass of it, in
 * priority order. A handler that throws is reported and the others still run.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, Class<?> type, EventPriority priority) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler mark = m.getAnnotation(EventHandler.class);
            if (mark != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) handlers.add(new Handler(listener, m, m.getParameterTypes()[0], mark.priority()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void clear() { handlers.clear(); }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.type().isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                Bukkit.getServer().error(h.method().getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
