/*
 * Checks that a custom frontend folder holds app.js and app.css, then copies it to the target,
 * refusing any target inside the source.
 */
package nebula.core.compiler

import java.io.IOException
import java.nio.file.Path

internal fun DeliveryFinalizer.copyCustomLocalFrontend(sourcePath: Path, targetPath: Path) {
    sourcePath.resolve("app.js").assertExists()
    sourcePath.resolve("app.css").assertExists()
    if (targetPath.startsWith(sourcePath)) {
        throw IOException("Can not copy $sourcePath to $targetPath")
    }
    sourcePath.copyRecursively(targetPath)
}
