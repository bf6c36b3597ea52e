// Stand-in for the IDE platform: settings an administrator puts in the operating system's configuration.
package com.intellij.remoteDev

import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads setting `key` of [configName] from the file `<root>/<configName>/<key>`; the root is the system property
 * `remoteDev.osRegistry.root`, else /etc/xdg/remote-dev. A missing file is a missing setting.
 */
class OsRegistryConfigProvider(private val configName: String) {
  class OsRegistrySystemSetting<T>(val value: T, val osOriginLocation: String)

  operator fun get(key: String): OsRegistrySystemSetting<String>? {
    val file = Path.of(System.getProperty("remoteDev.osRegistry.root") ?: "/etc/xdg/remote-dev", configName, key)
    if (!Files.isRegularFile(file)) return null
    return OsRegistrySystemSetting(Files.readString(file).trim(), file.toString())
  }
}
