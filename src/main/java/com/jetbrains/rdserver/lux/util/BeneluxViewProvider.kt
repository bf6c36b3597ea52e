/*
 * Builds the BeneluxView for a component. The first registered provider extension that returns a
 * non-null view wins, and otherwise a default view keyed by the adapter's luxId is made. The view
 * is then stored against the component for the given lifetime, in the session's ConverterStorage
 * or, with no session, in the application-wide one.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import java.awt.Component

interface BeneluxViewProvider {
  /**
   * Returning null lets a later provider, or the default view, handle the component.
   */
  fun createBeneluxView(
    lifetime: Lifetime,
    session: ClientAppSession?,
    component: Component,
    luxAdapter: LuxPanelAdapter,
  ): BeneluxView?

  companion object {
    private val EP_NAME = ExtensionPointName<BeneluxViewProvider>("com.intellij.rdserver.benelux.view.provider")

    fun createView(
      lifetime: Lifetime,
      session: ClientAppSession?,
      component: Component,
      luxAdapter: LuxPanelAdapter,
    ): BeneluxView {
      val view =
        EP_NAME.computeSafeIfAny { it.createBeneluxView(lifetime, session, component, luxAdapter) }
          ?: BeneluxView(luxAdapter.luxId)

      // A null session means the component is not tied to a client session, so the
      // application-level storage is used.
      val converterStorage = if (session == null) {
        ConverterStorage.getAppInstance()
      } else {
        ConverterStorage.getInstance(session)
      }
      converterStorage.storeComponent(component, view, lifetime)
      return view
    }
  }
}
