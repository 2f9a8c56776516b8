// Stand-in for the Flutter engine, which no registry serves: it holds the messenger to Dart.
package io.flutter.embedding.engine

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor { val binaryMessenger = io.flutter.plugin.common.BinaryMessenger() }
}
