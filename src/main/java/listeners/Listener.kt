/*
 * An empty marker interface for the entries ListenerRegistry holds.
 */
package listeners

interface Listener
