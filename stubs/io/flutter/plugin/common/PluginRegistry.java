// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry: the permission-result listener and the v1
// embedding's Registrar that the plug-ins' registerWith companions take.
package io.flutter.plugin.common;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface Registrar {
        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
