/* Stand-in for the Flutter embedding's DartExecutor: only the messenger that channels use. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
