/*
 * Builds a BeLink from an ActionLink's text and icon and tracks the default component properties.
 * It forwards client clicks back to the Swing link with the link's client-side bounds applied.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.icons.AllIcons
import com.intellij.ui.components.ActionLink
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeUserAction
import com.jetbrains.ide.model.uiautomation.screenPositionModel
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties

/**
 * Converts an ActionLink component to a [BeLink] whose clicks are performed on the backend component.
 */
class ActionLinkConverter : RdConverter<ActionLink> {
  override fun convert(component: ActionLink, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val action = BeUserAction()
    // The last argument is true only when the link's icon equals the external-link arrow. A null
    // icon gives false.
    val link = BeLink(label(""),
                      component.text,
                      label(""),
                      action,
                      false,
                      component.icon?.equals(AllIcons.Ide.External_link_arrow) ?: false)
      .apply { initDefaultProperties(component) }
      .also { component.trackComponentDefaultProperties(trackOptions, it, lifetime) }

    // Holds the screen bounds property itself, not its current value, so each click reads the
    // latest bounds the client reported.
    val clientPosition = link.screenPositionModel.clientBounds
    link.icon.set(component.icon?.toModel())

    // Each click calls doClick on the backend ActionLink inside withScreenBounds. The bounds come
    // from the client, converted by fromModel, or are null if none has been reported yet.
    action.click.advise(lifetime) { BackendClientComponentHost.instance.withScreenBounds(component, clientPosition.value?.fromModel()) { component.doClick() } }
    return link
  }
}
