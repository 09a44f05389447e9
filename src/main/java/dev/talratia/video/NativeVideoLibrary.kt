/*
 * Loads the bundled video library into the process once: after a platform check, the library
 * resource is copied to a temporary file and passed to System.load.
 */
package dev.talratia.video

import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object NativeVideoLibrary {
    /**
     * Set only after a successful load, so a failed attempt is retried on the next call.
     */
    private var loaded = false

    val supported: Boolean
        get() = System.getProperty("os.name").contains("Mac") && System.getProperty("os.arch") == "aarch64"

    @Synchronized
    fun load() {
        if (loaded) return
        if (!supported) error("Видео пока поддерживается только на macOS Apple Silicon.")
        val resource = NativeVideoLibrary::class.java
            .getResourceAsStream("/native/macos-arm64/libsnapper_video.dylib")
            ?: error("Нативный модуль видео отсутствует в сборке.")
        // System.load needs a real file path, so the bundled library is copied out first
        val file = Files.createTempFile("snapper-video-", ".dylib")
        // The copy is removed when the JVM exits normally.
        file.toFile().deleteOnExit()
        resource.use { input -> Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING) }
        try {
            System.load(file.toAbsolutePath().toString())
        } catch (error: LinkageError) {
            throw IllegalStateException("Не удалось загрузить модуль видео.", error)
        }
        loaded = true
    }
}
