package messaging

import callbacks.Callback

/** The host's messenger, handed in by the app. */
fun interface MessageSender {
    fun send(channel: String, message: Any?, reply: Callback?)
}

/** The host's event sink, handed in by the app. */
interface StreamSink {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)
}
