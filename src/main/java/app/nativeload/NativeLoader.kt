/*
 * Loads the mapbufferjni native library at most once per process, wrapped in a trace section and
 * in React start and end markers.
 */
package app.nativeload

import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.soloader.SoLoader
import tracing.SectionTracer

object NativeLoader {
    @Volatile
    private var sLoaded = false

    @JvmStatic
    @Synchronized
    fun loadLibrary() {
        // The flag is set after a successful load, so every later call returns at once.
        if (sLoaded) {
            return
        }
        SectionTracer.beginSection(0L, "ReadableMapBufferSoLoader.staticInit::load:mapbufferjni")
        ReactMarker.logMarker(ReactMarkerConstants.LOAD_REACT_NATIVE_MAPBUFFER_SO_FILE_START)
        SoLoader.r("mapbufferjni")
        ReactMarker.logMarker(ReactMarkerConstants.LOAD_REACT_NATIVE_MAPBUFFER_SO_FILE_END)
        SectionTracer.endSection(0L)
        sLoaded = true
    }
}
