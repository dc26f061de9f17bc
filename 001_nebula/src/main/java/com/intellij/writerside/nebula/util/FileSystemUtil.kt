package com.intellij.writerside.nebula.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** The folder the help solution lives in: the project's base directory. */
fun findProjectRoot(project: Project): VirtualFile? =
  project.basePath?.let { VfsUtil.findFileByIoFile(File(it), true) }
