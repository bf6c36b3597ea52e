/*
 * Exposes a single Navigatable as action data under the NAVIGATABLE key name. The navigatable
 * comes from the caller rather than being rebuilt from the wire model it is paired with.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.SingleNavigatableTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey

internal class NavigatableTimestamp(
  private val navigatable: Navigatable,
  model: SingleNavigatableTimestampModel,
) : ActionTimestamp<SingleNavigatableTimestampModel>(NAME, model) {
  companion object {
    val NAME = ActionTimestampKey<NavigatableTimestamp, SingleNavigatableTimestampModel>(CommonDataKeys.NAVIGATABLE.name)
  }

  override val data: Navigatable get() = navigatable
}
