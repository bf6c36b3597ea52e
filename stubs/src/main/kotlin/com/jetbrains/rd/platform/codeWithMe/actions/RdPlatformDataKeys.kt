// Stand-in for the protocol library's IDE integration: data keys that the client's requests fill in.
package com.jetbrains.rd.platform.codeWithMe.actions

import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.ide.model.uiautomation.ComponentId

object RdPlatformDataKeys {
  /** The id of the client's control that an action was invoked in. */
  @JvmField val CONTROL_ID: DataKey<ComponentId> = DataKey.create("rd.control.id")
}
