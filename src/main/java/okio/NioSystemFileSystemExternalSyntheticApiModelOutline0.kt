/*
 * Static one-call helpers: a lookup in a kotlinx.coroutines cache keyed by a class, and
 * constructors for java.nio.file exceptions that take file, other and reason strings.
 */
package okio

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCached(cache: `ClassValueCtorCache$cache$1`, caller: Class<*>?): Any? {
        return cache[caller]
    }

    @JvmStatic
    fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
        // All three arguments pass through unchanged, and any of them may be null.
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, other, reason)
    }

    @JvmStatic
    fun noop() {}
}
