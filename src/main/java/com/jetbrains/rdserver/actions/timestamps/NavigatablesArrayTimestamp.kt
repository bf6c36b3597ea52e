/*
 * Supplies NAVIGATABLE_ARRAY action data by resolving a list of navigatable wire models against
 * the session's project.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.NavigatableTimestampModel
import com.jetbrains.rd.ide.model.NavigatablesArrayTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey

class NavigatablesArrayTimestamp(
  private val session: ClientProjectSession,
  navigatablesModel: List<NavigatableTimestampModel>,
) : ActionTimestamp<NavigatablesArrayTimestampModel>(NAME, NavigatablesArrayTimestampModel(navigatablesModel)) {
  companion object {
    val NAME = ActionTimestampKey<NavigatablesArrayTimestamp, NavigatablesArrayTimestampModel>(CommonDataKeys.NAVIGATABLE_ARRAY.name)
  }

  /**
   * Resolved once at construction, and models that fromModel cannot resolve are dropped. For
   * example, three models with one unresolvable give an array of two.
   */
  private val navigatables: Array<Navigatable> = navigatablesModel.mapNotNull { it.fromModel(session.project) }.toTypedArray()

  /**
   * An empty array, including one where every model failed to resolve, is reported as null.
   */
  override val data: Array<Navigatable>? get() {
    if (navigatables.isEmpty()) return null
    return navigatables
  }
}
