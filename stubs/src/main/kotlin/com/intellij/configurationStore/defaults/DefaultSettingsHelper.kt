// Stand-in for the IDE platform: asks for the settings to be reset to their defaults at the IDE's next start, by a marker file in the configuration folder.
package com.intellij.configurationStore.defaults

import com.intellij.openapi.application.PathManager
import java.nio.file.Files

object DefaultSettingsHelper {
  private const val MARKER_FILE = ".restore-default-settings"

  fun initiateRestoringDefaultSettings() {
    Files.createDirectories(PathManager.getConfigDir())
    Files.writeString(PathManager.getConfigDir().resolve(MARKER_FILE), "")
  }
}
