/*
 * Extension point through which plugins add data to every backend action's DataContext;
 * BackendActionDataContext.create calls each registered implementation.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Populates DataContext for all backend actions.
 */
interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)

  companion object {
    val EP_NAME: ExtensionPointName<BackendActionDataProvider> = ExtensionPointName.create("com.intellij.rdserver.backendActionDataProvider")
  }
}
