package bridge

import android.content.Intent

import callbacks.Callback
import messaging.MessageSender

/** A named channel: each message is encoded with the codec and handed to the messenger. */
class BasicChannel(val messenger: MessageSender, val name: String, val codec: Callback, val taskQueue: Any?) {
    fun send(message: Any?, reply: Callback?) { messenger.send(name, codec.invoke(message), reply) }
}

fun interface IntentHandler {
    fun handle(intent: Intent)
}

fun interface ResultSupplier {
    fun compute(): Any?
}
