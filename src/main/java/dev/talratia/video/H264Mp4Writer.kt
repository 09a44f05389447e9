/*
 * Wraps a native MP4 writer held by an opaque handle that the constructor creates and close
 * destroys; every public method is synchronized, so the handle is never used by two threads at
 * once.
 */
package dev.talratia.video

import java.io.File

internal class H264Mp4Writer(file: File) : AutoCloseable {
    private var handle = 0L

    init {
        NativeVideoLibrary.load()
        handle = create(file.absolutePath)
        check(handle != 0L)
    }

    @Synchronized
    fun append(annexB: ByteArray, ptsUs: Long, keyframe: Boolean): Boolean {
        check(handle != 0L) { "Writer closed" }
        return appendPacket(handle, annexB, ptsUs, keyframe)
    }

    @Synchronized
    fun finish(durationUs: Long) {
        check(handle != 0L) { "Writer closed" }
        finishFile(handle, durationUs)
    }

    @Synchronized
    override fun close() {
        // Zeroing the handle makes a second close a no-op and makes any later append or finish
        // fail its check.
        if (handle != 0L) destroy(handle).also { handle = 0L }
    }

    private external fun create(path: String): Long
    private external fun appendPacket(handle: Long, bytes: ByteArray, ptsUs: Long, keyframe: Boolean): Boolean
    private external fun finishFile(handle: Long, durationUs: Long)
    private external fun destroy(handle: Long)
}
