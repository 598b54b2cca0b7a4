// Stand-in for Apache Tika (tika-core lacks these members): only what this project calls.
package org.apache.tika.pipes.pipesiterator

interface TotalCounter {
    fun startTotalCount()
}
