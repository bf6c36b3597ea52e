/*
 * Converts a LinkLabel into a BeLink that shows the label's text and icon between two empty
 * labels. The link is flagged as external when the icon equals the external-link arrow icon. A
 * click arriving from the client runs the label's own doClick on the backend, wrapped with the
 * link's last reported client screen bounds so the backend handler can use the on-screen position.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.icons.AllIcons
import com.intellij.ui.components.labels.LinkLabel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeUserAction
import com.jetbrains.ide.model.uiautomation.getScreenPositionModel
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

class LinkLabelConverter : RdConverter<LinkLabel<*>> {
  override fun convert(component: LinkLabel<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val action = BeUserAction()
    val link = BeLink(
      label(""),
      component.text,
      label(""),
      action,
      false,
      component.icon?.equals(AllIcons.Ide.External_link_arrow) ?: false
    )
    ComponentConverterUtil.initDefaultProperties(link, component)
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, link, lifetime)

    // The bounds property is read when each click happens, not here, so the most recently reported
    // position is used. Its value may be null.
    val clientBounds = link.getScreenPositionModel().clientBounds
    link.icon.set(component.icon?.toModel())
    // Each client click triggers one doClick for as long as the lifetime lasts.
    action.click.advise(lifetime) {
      BackendClientComponentHost.getInstance().withScreenBounds(component, clientBounds.value?.fromModel()) {
        component.doClick()
      }
    }
    return link
  }
}
