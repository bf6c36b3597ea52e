/*
 * Holds the VNC screen forwarding settings and persists them through the nested BaseState.
 * getState copies the live fields into a fresh MyState, narrowing scaleFactor to Float. loadState
 * copies the saved values back, so the live fields only take the MyState defaults once a state has
 * been loaded.
 */
package com.jetbrains.rdserver.screenForwarding.vnc

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent

class VncScreenForwardingTargetEnvironmentConfiguration : TargetEnvironmentConfiguration(VncScreenForwardingTargetType.TYPE_ID),
                                                          PersistentStateComponent<VncScreenForwardingTargetEnvironmentConfiguration.MyState> {
  override var projectRootOnTarget: String = ""
  var screenSize: String = ""
  var scaleFactor: Double = 1.0
  var windowManagerCommand: String = ""

  class MyState : BaseState() {
    var screenSize by string("1920x1200x24")
    var scaleFactor by property(1.0f)
    var windowManagerCommand by string("fluxbox")
  }

  override fun getState(): MyState =
    MyState().also {
      it.screenSize = screenSize
      it.scaleFactor = scaleFactor.toFloat()
      it.windowManagerCommand = windowManagerCommand
    }

  override fun loadState(state: MyState) {
    // A null stored string becomes an empty string, not the MyState default.
    screenSize = state.screenSize ?: ""
    scaleFactor = state.scaleFactor.toDouble()
    windowManagerCommand = state.windowManagerCommand ?: ""
  }
}
