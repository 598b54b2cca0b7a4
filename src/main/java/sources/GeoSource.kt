package sources

import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicReference

/** A GeoJSON source of a style, and the main-thread handler its errors are posted to. */
class GeoSource(val sourceId: String) {
    val mainHandler = AtomicReference(Handler(Looper.getMainLooper()))
}
