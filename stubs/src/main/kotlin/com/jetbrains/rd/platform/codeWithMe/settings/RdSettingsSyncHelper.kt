// Stand-in for the protocol library's IDE integration: the settings information a client asks the host's helpers for, by helper name.
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

object RdSettingsSyncHelper {
  /** Describes some settings of the host (e.g. a tool's configuration) for the client, as text. */
  interface Helper {
    val name: String

    fun collectSettingsInfo(project: Project): String
  }

  private val HELPERS = ExtensionPointName<Helper>("com.intellij.rd.settingsSyncHelper", Helper::class.java)

  /** What the helper [helperName] tells about [project]; empty when there is no such helper. */
  fun collectSettingsInfo(project: Project, helperName: String): String =
    HELPERS.extensionList.firstOrNull { it.name == helperName }?.collectSettingsInfo(project).orEmpty()
}
