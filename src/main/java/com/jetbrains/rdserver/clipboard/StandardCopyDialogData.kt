/*
 * Copy-dialog results: optional new name for a single file, target directory, and whether to open
 * in an editor.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.vfs.VirtualFile

internal data class StandardCopyDialogData(
  val singleFileNewName: String?,
  val effectiveTargetDirectory: VirtualFile,
  val openInEditor: Boolean,
)
