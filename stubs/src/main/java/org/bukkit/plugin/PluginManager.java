// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Holds the loaded plug-ins and hands each event to the registered handlers by priority. */
public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Listener listener, Method method, EventHandler annotation, JavaPlugin plugin) {
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Nothing checks that the plug-in is enabled, while Bukkit refuses to register listeners for a
     * disabled plug-in.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found this way, whereas Bukkit also registers non-public handler
        // methods declared on the listener class itself.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, annotation, (JavaPlugin) plugin));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.listener().getClass().getSimpleName(), cause);
            }
        }
    }
}
