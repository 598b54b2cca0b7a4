/*
 * Packs vararg arguments into a List in order, keeping nulls.
 */
package lists

object ArgLists {
    fun of(vararg args: Any?): List<Any?> = args.toList()
}
