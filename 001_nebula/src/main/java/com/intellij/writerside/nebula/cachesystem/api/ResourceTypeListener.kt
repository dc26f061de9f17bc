package com.intellij.writerside.nebula.cachesystem.api

import java.nio.file.Path

/**
 * Told about files added to or removed from any resource of one type.
 */
interface ResourceTypeListener {
    fun fileAdded(file: Path, resourceId: String)
    fun fileRemoved(file: Path, resourceId: String)
}
