package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_310;

/**
 * Stand-in for Fabric API's client lifecycle events: CLIENT_STARTED, which the host fires with the
 * client once it has made it.
 */
public final class ClientLifecycleEvents {
    public static final Event CLIENT_STARTED = new Event();

    private ClientLifecycleEvents() {
    }

    /** A listener of CLIENT_STARTED. */
    public interface ClientStarted {
        void onClientStarted(class_310 client);
    }

    /** The registered listeners, called in order by fire. */
    public static final class Event {
        private final List<ClientStarted> listeners = new CopyOnWriteArrayList<>();

        public void register(ClientStarted listener) {
            listeners.add(listener);
        }

        /** Forgets every listener, as a new game starts with none. */
        public void clear() {
            listeners.clear();
        }

        public void fire(class_310 client) {
            for (ClientStarted listener : listeners) listener.onClientStarted(client);
        }
    }
}
