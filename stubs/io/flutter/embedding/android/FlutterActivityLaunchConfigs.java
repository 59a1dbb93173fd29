// Stands in for the Flutter embedding's FlutterActivityLaunchConfigs: the background modes of a Flutter container.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }
}
