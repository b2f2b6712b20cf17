// Stand-in for the Flutter engine's platform-view registry: a map of view type to factory.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class StandInPlatformViewRegistry implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    @Override
    public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    @Override
    public synchronized PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
