/*
 * Exposes proxy.ReplyHandler under the name ReplyRelay in this package.
 */
package relay

typealias ReplyRelay = proxy.ReplyHandler
