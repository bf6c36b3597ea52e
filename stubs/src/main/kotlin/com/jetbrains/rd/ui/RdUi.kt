// Stand-in for the protocol library's UI integration: its message bundle and finding the host's components by their protocol ids.
package com.jetbrains.rd.ui

import com.intellij.DynamicBundle
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.ComponentId
import java.awt.Component

object RdUiBundle {
  private val bundle = DynamicBundle(RdUiBundle::class.java, "messages.RdUiBundle")

  fun message(key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}

/** Finds the component that an id of one kind names. */
interface ComponentIdProvider<T : ComponentId> {
  fun tryGetComponent(componentId: ComponentId, session: ClientAppSession, parentComponent: Component?): Component?
}

object ComponentIdProviders {
  private val EP_NAME = ExtensionPointName<ComponentIdProvider<*>>("com.intellij.rd.componentIdProvider", ComponentIdProvider::class.java)

  /** The component of the first provider that knows the id. */
  fun tryGetComponentById(componentId: ComponentId, session: ClientAppSession): Component? =
    EP_NAME.extensionList.firstNotNullOfOrNull { it.tryGetComponent(componentId, session, null) }
}
