/*
 * Lets an extension handle one kind of patch version and patch item, and the registry finds it
 * through EP.
 */
package com.jetbrains.rdserver.rdPatchHandlers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion

interface BackendRdPatchItemHandler<TVersion : RdPatchItemVersion, TStep : RdPatchItem> {
  companion object {
    val EP: ExtensionPointName<BackendRdPatchItemHandler<RdPatchItemVersion, RdPatchItem>> =
        ExtensionPointName("com.intellij.rd.backendRdPatchItemHandler")
  }

  /**
   * By default, every version is accepted.
   */
  fun validate(version: TVersion, context: BackendRdPatchContext): Boolean = true

  fun update(version: TVersion, context: BackendRdPatchContext) {

  }

  /**
   * By default, this reports success; returning false makes the registry stop before the later
   * items.
   */
  suspend fun apply(step: TStep, context: BackendRdPatchContext): Boolean = true
}
