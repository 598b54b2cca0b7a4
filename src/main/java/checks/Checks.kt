/*
 * Rejects a null or empty string with the given message; otherwise returns it.
 */
package checks

object Checks {
    fun requireNotEmpty(value: String?, message: String): String {
        if (value.isNullOrEmpty()) throw IllegalArgumentException(message)
        return value
    }
}
