/*
 * Redirects memory setting edits on a remote dev host: heap size goes through
 * BackendOptionsManipulator, and the options file may be the bundled platform one; elsewhere the
 * base behavior applies.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.diagnostic.EditMemorySettingsServiceImpl
import com.intellij.diagnostic.VMOptions
import com.intellij.idea.AppMode
import java.nio.file.Path

class BackendEditMemorySettingsService : EditMemorySettingsServiceImpl() {
  override fun getUserOptionsFile(): Path? =
    if (AppMode.isRemoteDevHost() && BackendOptionsManipulator.shouldEditBundledVmOptions()) {
      VMOptions.getPlatformOptionsFile()
    }
    else super.getUserOptionsFile()

  override fun save(option: VMOptions.MemoryKind, value: Int) {
    if (AppMode.isRemoteDevHost() && option == VMOptions.MemoryKind.HEAP) {
      BackendOptionsManipulator.setXmxValue(value)
    }
    else super.save(option, value)
  }
}
