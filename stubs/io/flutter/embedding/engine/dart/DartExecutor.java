// Stands in for the Flutter embedding's DartExecutor. No Dart runs: it holds the engine's BinaryMessenger, where
// the native side's channels meet the Dart side a run or test plays.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
