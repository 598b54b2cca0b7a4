// Stand-in for the Firebase Messaging Flutter plugin's Android code: only what this
// project calls. The background handler is replaced by a list that keeps each message intent.
package io.flutter.plugins.firebase.messaging

import android.content.Intent

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    val handled = CopyOnWriteArrayList<Intent>()

    /** Hands the message intent to the background handler, then counts the latch down. */
    fun F(intent: Intent, latch: CountDownLatch?) {
        handled.add(intent)
        latch?.countDown()
    }

    companion object {
        val v = FlutterFirebaseMessagingBackgroundService()
    }
}
