/*
 * A settable Guava future that other code settles through its input field, complete and fail, plus
 * a helper that reads a future which is already done.
 */
package futures

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Future

/** A future settled from its input future. */
class TransformFuture: AbstractFuture<Any?>() {
    @Volatile var input: ListenableFuture<*>? = null

    fun complete(value: Any?) = set(value)

    fun fail(t: Throwable?) = setException(t!!)
}

object FutureUtil {
    fun getDone(future: Future<*>): Any? = Futures.getDone(future)
}
