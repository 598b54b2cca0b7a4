package proxy

import java.util.IdentityHashMap

import callbacks.Callback
import messaging.MessageSender

/** Identity map between native instances and the identifiers the other side knows them by. */
class InstanceManager {
    private val identifiers = IdentityHashMap<Any, Long>()
    private var nextIdentifier = 0L

    @Synchronized fun addInstance(instance: Any): Long = identifiers.getOrPut(instance) { nextIdentifier++ }

    @Synchronized fun containsInstance(instance: Any?): Boolean = identifiers.containsKey(instance)

    @Synchronized fun getIdentifier(instance: Any?): Long? = identifiers[instance]
}

class ProxyRegistrar(val messenger: MessageSender, val instanceManager: InstanceManager = InstanceManager()) {
    /** Encodes a message list: registered instances become their identifiers, the rest stay. */
    fun codec() = Callback { message -> (message as List<*>).map { instanceManager.getIdentifier(it) ?: it } }
}

class ProxyApi(val registrar: ProxyRegistrar)

/** Native side of a WebViewClient. */
class ClientProxy(val api: ProxyApi)

/** Native side of a JavaScriptChannel. */
class ChannelProxy(val api: ProxyApi)
