/*
 * A ListenerHost that keeps its listeners in a plain HashSet.
 */
package registry

import events.ListenerHost
import listeners.Listener

class ListenerRegistry: ListenerHost {
    val listeners = HashSet<Listener>()
}
