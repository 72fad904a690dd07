/*
 * Holds one ServiceManager, shared by every controller built here, and a registry of controller
 * instances keyed by class. Servers must be registered on the ServiceManager before a controller
 * sends, since controllers look their server up at call time.
 */
package co.midalor.sdk.internal.net.controllers;

import android.content.Context;

import co.midalor.sdk.internal.net.ServerType;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the servers by type and one instance of each registered API controller.
 */
public class ManagersController {

    public static class ServiceManager {
        /**
         * An EnumMap keyed by server type holds one server per type; registering a type again
         * replaces the earlier server.
         */
        private final Map<ServerType, Object> servers = new EnumMap<ServerType, Object>(ServerType.class);

        public void registerServerByType(ServerType type, Object server) {
            servers.put(type, server);
        }

        public Object getServerByType(ServerType type) {
            return servers.get(type);
        }
    }

    private final ServiceManager serviceManager = new ServiceManager();
    private final Map<Class<?>, AbsApiController<?>> registry = new HashMap<Class<?>, AbsApiController<?>>();

    public ManagersController(Context context) {
    }

    /** Makes the controller through its (ServiceManager) constructor. */
    public void addToRegistry(Class<? extends AbsApiController<?>> clazz)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The class needs a public constructor taking exactly a ServiceManager, else
        // getConstructor throws; registering a class again replaces its instance.
        registry.put(clazz, clazz.getConstructor(ServiceManager.class).newInstance(serviceManager));
    }

    public <T> T getController(Class<T> clazz) {
        // Exact-class lookup; an unregistered class gives null.
        return clazz.cast(registry.get(clazz));
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }
}
