// Stand-in for the IDE platform: Kotlin helpers over virtual files, and extra per-file data for the frontend.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import kotlin.reflect.KType
import kotlinx.coroutines.flow.Flow

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory

/** Files above this size are not loaded into documents or editors. */
fun VirtualFile.isTooLarge(): Boolean = length > MAX_FILE_LENGTH

/**
 * A fixed limit here; the IDE's limit is configurable.
 */
private const val MAX_FILE_LENGTH = 20L * 1024 * 1024

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

interface VirtualFileCustomDataProvider<TData : Any> {
  val id: String

  val dataType: KType

  fun getValues(project: Project, file: VirtualFile): Flow<TData>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<VirtualFileCustomDataProvider<*>> =
      ExtensionPointName("com.intellij.virtualFileCustomDataProvider", VirtualFileCustomDataProvider::class.java)
  }
}
