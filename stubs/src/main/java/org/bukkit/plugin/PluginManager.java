// Stand-in for the Paper/Bukkit API: the loaded plugins, and the events that reach their @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is unused, so a disabled plugin is not refused as in Bukkit, and
        // only methods declared on the listener's own class are scanned, where Bukkit also takes
        // inherited public ones.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Handler handler : snapshot) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.listener().getClass().getName(), cause);
            }
        }
    }
}
