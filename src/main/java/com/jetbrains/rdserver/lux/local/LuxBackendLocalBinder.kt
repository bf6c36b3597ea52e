/*
 * Contract for extensions that turn Swing components into Lux local component models. accept tells
 * whether a component is taken, and bind returns a BindingInfo with the model and an optional host
 * component, or null. Implementations register under EP_NAME.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

interface LuxBackendLocalBinder {
  enum class AcceptBehavior {
    ACCEPT_SKIP_SUBTREE,
    DO_NOT_ACCEPT
  }

  data class BindingInfo(val model: LxLocalComponent, val hostComponent: JComponent?)

  fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior
  fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?

  companion object {
    val EP_NAME = ExtensionPointName<LuxBackendLocalBinderEP>("com.intellij.backend.luxBackendLocalBinder")
  }
}
