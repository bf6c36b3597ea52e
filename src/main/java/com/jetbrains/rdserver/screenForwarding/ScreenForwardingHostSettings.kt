/*
 * Keeps three screen-forwarding options in one mutable state object that the platform persistence
 * saves through getState and replaces through loadState. Each typed property reads and writes
 * whichever object is current, so values set before loadState runs are lost when it swaps in the
 * loaded object.
 */
package com.jetbrains.rdserver.screenForwarding

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service

@State(name = "ScreenForwardingHostSettings")
class ScreenForwardingHostSettings : PersistentStateComponent<ScreenForwardingHostSettings.MyState> {
  companion object {
    fun getInstance(): ScreenForwardingHostSettings = service<ScreenForwardingHostSettings>()
  }

  /**
   * Holds the persisted values; its defaults are Xvfb on and both custom locations empty.
   */
  class MyState {
    var useXvfb = true
    var xpraHtmlServerCustomLocation: String = ""
    var noVncCustomLocation: String = ""
  }

  private var currentState: MyState = MyState()

  var useXvfb: Boolean
    get() = currentState.useXvfb
    set(value) { currentState.useXvfb = value }

  var xpraHtmlServerCustomLocation: String
    get() = currentState.xpraHtmlServerCustomLocation
    set(value) { currentState.xpraHtmlServerCustomLocation = value }

  var noVncCustomLocation: String
    get() = currentState.noVncCustomLocation
    set(value) { currentState.noVncCustomLocation = value }

  override fun getState() = currentState
  override fun loadState(state: MyState) { currentState = state }
}
