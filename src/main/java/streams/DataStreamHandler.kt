package streams

import messaging.StreamSink

/** Holds the sink that recorded audio bytes go to. */
class DataStreamHandler {
    @Volatile var sink: StreamSink? = null
}
