/*
 * Refers to a group of files by their ids. When data is read, it turns each id back into a
 * VirtualFile within the stored client app session.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.nullize
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.VirtualFileArrayTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.vfs.fromModel

internal class VirtualFileArrayTimestamp(private val session: ClientAppSession, fileIds: List<RdFileId>)
  : ActionTimestamp<VirtualFileArrayTimestampModel>(NAME, VirtualFileArrayTimestampModel(fileIds)) {
  companion object {
    val NAME = ActionTimestampKey<VirtualFileArrayTimestamp, VirtualFileArrayTimestampModel>(CommonDataKeys.VIRTUAL_FILE_ARRAY.name)
  }

  override val data: Array<VirtualFile>? get() {
    // Ids that fromModel cannot resolve are dropped, and order is kept. nullize turns an empty
    // list into null, so the result is null rather than an empty array. For example, three ids
    // with one unresolvable give a two-element array, and three unresolvable ids give null.
    return model.fileIds.mapNotNull { it.fromModel(session) }.nullize()?.toTypedArray()
  }
}
