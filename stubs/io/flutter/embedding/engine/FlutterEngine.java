// Stands in for the Flutter embedding's FlutterEngine. No Dart runs: the engine holds a DartExecutor whose
// BinaryMessenger carries channel calls in-process, its plugins (attached to a binding with the engine's
// platform-view registry) and its lifecycle listeners, which hear restartDart() and destroy().
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins = new PluginRegistry(
            new FlutterPlugin.FlutterPluginBinding(platformViewRegistry));
    private final Set<EngineLifecycleListener> listeners = new LinkedHashSet<>();

    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) {
        listeners.add(listener);
    }

    /** What a restart of the Dart side does here: the listeners hear onPreEngineRestart. */
    public void restartDart() {
        for (EngineLifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onPreEngineRestart();
        }
    }

    public void destroy() {
        for (EngineLifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onEngineWillDestroy();
        }
        plugins.removeAll();
    }
}
