// Stands in for the Flutter embedding's StandardMessageCodec. No Dart runs, so nothing crosses a wire: channel
// values and platform-view creation arguments pass as the objects they are, and this codec only names that.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {}
}
