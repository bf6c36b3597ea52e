package com.jetbrains.rdserver.screenForwarding.xpra

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent

/**
 * Xpra runs with the host's screen forwarding settings only, so the configuration has nothing of its own to save.
 */
class XpraScreenForwardingTargetEnvironmentConfiguration : TargetEnvironmentConfiguration(XpraScreenForwardingTargetType.TYPE_ID),
                                                           PersistentStateComponent<XpraScreenForwardingTargetEnvironmentConfiguration.MyState> {
  class MyState : BaseState()

  /**
   * A fresh empty state every time, since there is nothing to persist.
   */
  override fun getState(): MyState = MyState()

  /**
   * Nothing to restore, so the loaded state is ignored.
   */
  override fun loadState(state: MyState) {}
}
