/*
 * A single-method hook that takes any value and returns any value.
 */
package callbacks

fun interface Callback {
    fun invoke(value: Any?): Any?
}
