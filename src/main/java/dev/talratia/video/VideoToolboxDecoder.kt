/*
 * Holds a native decoder handle from construction until close; submit passes each packet and its
 * pts to native decode, which may return null.
 */
package dev.talratia.video

internal class VideoToolboxDecoder : AutoCloseable {
    private var handle = 0L
    init {
        NativeVideoLibrary.load()
        handle = create()
        check(handle != 0L) { "UnsupportedDecoder" }
    }

    @Synchronized
    fun submit(packet: ByteArray, pts: Long): IntArray? {
        check(handle != 0L) { "Decoder stopped" }
        return decode(handle, packet, pts)
    }

    @Synchronized
    override fun close() {
        // A second close does nothing; after close, submit fails its check.
        if (handle != 0L) destroy(handle).also { handle = 0L }
    }

    private external fun create(): Long
    private external fun decode(handle: Long, packet: ByteArray, pts: Long): IntArray?
    private external fun destroy(handle: Long)
}
