/*
 * An empty marker interface, implemented by ListenerRegistry.
 */
package events

interface ListenerHost
