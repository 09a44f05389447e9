/*
 * Builds an MP4 from the given frame files, spaced 40,000 time units apart, then prints what the
 * reader inspects and decodes.
 */
package dev.talratia.video

import java.io.File

/** Writes the frames args[1..] into the MP4 args[0] and reads it back. */
fun main(args: Array<String>) {
    val file = File(args[0])
    val frames = args.drop(1)
    H264Mp4Writer(file).use { writer ->
        frames.forEachIndexed { i, frame -> check(writer.append(File(frame).readBytes(), i * 40_000L, i == 0)) }
        // Three frames give a finish time of 120,000.
        writer.finish(frames.size * 40_000L)
    }
    val reader = VideoFileReader()
    println(reader.inspect(file).toList())
    for (i in frames.indices) println("%x".format(reader.frame(file, i * 40_000L)[0]))
}
