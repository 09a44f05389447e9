/*
 * Round-trips three frames through the writer and reader, then checks that a closed writer rejects
 * further appends.
 */
package dev.talratia.video

import java.io.File
import kotlin.test.*

class VideoTest {
    private val file = File.createTempFile("video", ".mp4").apply { deleteOnExit() }

    @Test
    fun writesFileThatReaderInspectsAndReads() {
        H264Mp4Writer(file).use { writer ->
            for (i in 0..2) writer.append(File("src/test/resources/frame$i.h264").readBytes(), i * 40_000L, i == 0)
            writer.finish(200_000)
        }
        // Inspect must yield 64, 48 and the time passed to finish.
        assertContentEquals(longArrayOf(64, 48, 200_000), VideoFileReader().inspect(file))
        // 60,000 lies between the frames at 40,000 and 80,000.
        assertContentEquals(IntArray(64 * 48) { -1 }, VideoFileReader().frame(file, 60_000))
    }

    @Test
    fun appendAfterCloseThrows() {
        val writer = H264Mp4Writer(file).apply { close() }
        assertFailsWith<IllegalStateException> { writer.append(ByteArray(0), 0, true) }
    }
}
