// Stand-in for Apache Tika (tika-core lacks these members): only what this project calls.
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream

class ExternalEmbedder {
    companion object {
        fun a(input: InputStream, output: OutputStream) { input.copyTo(output) }
    }
}
