package com.intellij.writerside.nebula.cachesystem.api

import java.nio.file.Path

/**
 * Receives the changes of one file of a resource.
 */
interface FileChangesListener {
    fun fileChanged()
    fun fileRemoved()
    fun fileRenamed(newPath: Path)
    fun fileMoved(newPath: Path)
    fun getFilePath(): Path
    fun getResourceId(): String
}
