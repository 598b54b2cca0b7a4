package proxy

import android.util.Log

import callbacks.Callback
import errors.ErrorFactory

/** Turns a channel reply into the callback's result: [code, message, details] becomes an error. */
class ReplyHandler(val callback: Callback, val opcode: Int): Callback {
    override fun invoke(value: Any?): Any? = callback.invoke(
        if (value is List<*> && value.size > 1) ErrorFactory.create(value[0] as String, value[1] as String?, value[2])
        else value
    )
}

/** Logs an error result; a success needs nothing. */
class ResultCallback(val opcode: Int): Callback {
    override fun invoke(value: Any?): Any? {
        if (value is Throwable) Log.e("ResultCallback", "Callback $opcode failed", value)
        return null
    }
}
