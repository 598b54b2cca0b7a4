package errors

/** An error reported by the other side of a channel. */
class ChannelError(val code: String, message: String?, val details: Any?): RuntimeException(message)

object ErrorFactory {
    fun create(code: String, message: String?, details: Any?) = ChannelError(code, message, details)
}
