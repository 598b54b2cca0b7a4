// Stand-in for Apache Tika (tika-core lacks these members): only what this project calls.
package org.apache.tika.parser.external

import java.io.InputStream

class ExternalParser {
    companion object {
        /** Writes the input to the process's standard input and closes it. */
        fun b(process: Process, input: InputStream) { process.outputStream.use { input.copyTo(it) } }
    }
}
