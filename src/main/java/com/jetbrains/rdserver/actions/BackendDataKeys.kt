/*
 * Data keys that carry backend session objects, project view and test selections, and delegating
 * and enabled flag masks inside action data contexts.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection

object BackendDataKeys {
  /**
   * The string ids are the lookup keys: two keys created with the same id would refer to the same
   * data slot.
   */
  val PROJECT_SESSION: DataKey<ClientProjectSession> = DataKey.create("projest.session")
  val APP_SESSION: DataKey<ClientAppSession> = DataKey.create("app.session")
  val PROJECT_VIEW_SELECTION: DataKey<BackendProjectViewSelection> = DataKey.create("backend.project.view.selection")
  val TEST_SELECTION: DataKey<TestSelection> = DataKey.create("backend.test.selection")
  /**
   * Both masks are plain boolean arrays; their meaning is indexed by position, so producers and
   * consumers must agree on the order.
   */
  val DELEGATING_MASK: DataKey<BooleanArray> = DataKey.create("backend.delegating.mask")
  val ENABLED_MASK: DataKey<BooleanArray> = DataKey.create("backend.enabled.mask")
}
