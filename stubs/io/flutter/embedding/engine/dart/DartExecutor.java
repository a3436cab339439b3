/*
 * Stand-in for the Flutter engine's Dart executor, not Flutter's code: it holds the messenger
 * between the Dart side and the Android side.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
