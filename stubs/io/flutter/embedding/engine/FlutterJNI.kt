// Stand-in for the Flutter engine's native bridge; no engine runs here.
package io.flutter.embedding.engine

class FlutterJNI {
    @JvmField var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }
}
