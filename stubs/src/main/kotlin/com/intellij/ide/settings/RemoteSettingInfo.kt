// Stand-in for the IDE platform: how a setting is synced between the backend and its frontends.
package com.intellij.ide.settings

data class RemoteSettingInfo(val direction: Direction, val allowedInCwm: Boolean = true) {
  enum class Endpoint { Backend, Frontend }

  enum class Direction { OnlyFromBackend, OnlyFromFrontend, Bidirectional }
}
