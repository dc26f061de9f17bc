/*
 * Copies a directory tree into a target path, creating each folder and copying each regular file
 * at the same relative location.
 */
package nebula.core.compiler

import java.nio.file.Files
import java.nio.file.Path

internal fun Path.copyRecursively(target: Path) {
    Files.walk(this).use { paths ->
        paths.forEach { next ->
            val nextTarget = target.resolve(relativize(next))
            if (Files.isDirectory(next)) {
                Files.createDirectories(nextTarget)
            } else if (Files.isRegularFile(next)) {
                // Without copy options this throws if the target file already exists.
                Files.copy(next, nextTarget)
            }
        }
    }
}
