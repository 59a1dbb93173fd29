// Stands in for the Flutter embedding's PlatformViewFactory: makes the platform views of one view type. No Dart
// runs, so the creation arguments reach create() as the objects they were given (see StandardMessageCodec).
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
