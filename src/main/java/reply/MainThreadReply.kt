/*
 * Holds a StreamSink; the tests post it to the main looper.
 */
package reply

import messaging.StreamSink

class MainThreadReply(val sink: StreamSink)
