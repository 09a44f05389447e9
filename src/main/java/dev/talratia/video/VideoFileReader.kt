/*
 * Reads video files through stateless native calls keyed by path; constructing an instance loads
 * the native library, which throws on unsupported platforms, so callers can check supported first.
 */
package dev.talratia.video

import java.io.File

internal class VideoFileReader {
    init {
        NativeVideoLibrary.load()
    }

    fun inspect(file: File): LongArray = inspectFile(file.absolutePath)
    fun frame(file: File, presentationTimeUs: Long): IntArray =
        readFrame(file.absolutePath, presentationTimeUs)

    private external fun inspectFile(path: String): LongArray
    private external fun readFrame(path: String, presentationTimeUs: Long): IntArray

    companion object {
        val supported: Boolean get() = NativeVideoLibrary.supported
    }
}
