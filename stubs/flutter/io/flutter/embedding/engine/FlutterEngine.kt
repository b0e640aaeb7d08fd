// Stand-in for the Flutter engine: it runs no Dart code, it only carries the messenger of its Dart executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
