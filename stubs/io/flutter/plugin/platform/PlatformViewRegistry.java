// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewRegistry: keeps the view factories by view type.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False when the view type already has a factory (the first one stays), as in Flutter. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);

    /** Stand-in: the factory registered for the view type, or null; the host creates views with it. */
    PlatformViewFactory getFactory(String viewTypeId);
}
