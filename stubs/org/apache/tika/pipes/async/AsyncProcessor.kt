// Stand-in for Apache Tika (tika-core lacks these members): only what this project calls.
package org.apache.tika.pipes.async

import org.apache.tika.pipes.pipesiterator.TotalCounter

class AsyncProcessor {
    companion object {
        fun a(processor: AsyncProcessor, counter: TotalCounter) { counter.startTotalCount() }
    }
}
