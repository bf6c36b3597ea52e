package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ControlTimestampModel
import com.jetbrains.rd.ide.model.CustomDataTimestampModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.VirtualFileTimestampModel
import com.jetbrains.rd.platform.codeWithMe.actions.RdPlatformDataKeys
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.vfs.fromModel

/** The client component the action was invoked on. */
class ComponentIdTimestamp(controlId: ComponentId) : ActionTimestamp<ControlTimestampModel>(NAME, ControlTimestampModel(controlId)) {
  /**
   * The action gets the client's component id itself, not a host component.
   */
  override val data: ComponentId get() = model.controlId

  companion object {
    /**
     * Named after CONTROL_ID so that the data context finds it under that key.
     */
    val NAME = ActionTimestampKey<ComponentIdTimestamp, ControlTimestampModel>(RdPlatformDataKeys.CONTROL_ID.name)
  }
}

/** One decoded entry of the client's custom data, under its own data key name. */
class CustomDataTimestamp(model: CustomDataTimestampModel, key: String, private val value: Any) :
  ActionTimestamp<CustomDataTimestampModel>(ActionTimestampKey<CustomDataTimestamp, CustomDataTimestampModel>(key), model) {
  /**
   * The action gets the decoded value, not the model. The key name comes from the entry, so each
   * entry takes its own slot in the set.
   */
  override val data: Any get() = value
}

/** A file the client had selected; resolved in the session each time the data is read. */
class VirtualFileTimestamp(private val session: ClientAppSession, fileId: RdFileId) :
  ActionTimestamp<VirtualFileTimestampModel>(NAME, VirtualFileTimestampModel(fileId)) {
  /**
   * Resolved again on every read, so this may be null when the session cannot resolve the id.
   */
  override val data: VirtualFile? get() = model.fileId.fromModel(session)

  companion object {
    // Named after VIRTUAL_FILE so that the data context answers that key with this file.
    val NAME = ActionTimestampKey<VirtualFileTimestamp, VirtualFileTimestampModel>(CommonDataKeys.VIRTUAL_FILE.name)
  }
}
