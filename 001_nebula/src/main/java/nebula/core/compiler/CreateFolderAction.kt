package nebula.core.compiler

import java.nio.file.Files
import java.nio.file.Path

private fun Path.createFolderIfNeeded() {
    // An existing directory is not an error, so repeat calls are fine.
    Files.createDirectories(this) // throws FileAlreadyExistsException if it exists but is not a directory
}
