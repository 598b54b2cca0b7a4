package providers

import com.mapbox.maps.k_2

import inject.ValueProvider

/** A provider that is set later; pending waits to be handed it. */
class DeferredProvider(@Volatile var pending: k_2?) {
    @Volatile var delegate: ValueProvider = NOT_SET

    companion object {
        val NOT_SET = ValueProvider { null }
    }
}

/** A set of providers whose values are resolved once, on the first get(). */
class ProviderSet(val providers: MutableSet<ValueProvider> = HashSet()): ValueProvider {
    @Volatile var values: MutableSet<Any?>? = null

    @Synchronized override fun get(): Any? {
        values?.let { return it }
        val resolved = HashSet<Any?>()
        for (provider in providers) resolved.add(provider.get())
        values = resolved
        return resolved
    }
}
