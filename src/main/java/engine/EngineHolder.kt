/*
 * Nests a FlutterJNI bridge in an Engine, which EngineHolder then holds.
 */
package engine

import io.flutter.embedding.engine.FlutterJNI

class Engine(@JvmField val jni: FlutterJNI)

class EngineHolder(@JvmField val engine: Engine)
