// Stand-in for the Flutter engine's Dart executor: it only hands out the messenger between Dart and Android.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
