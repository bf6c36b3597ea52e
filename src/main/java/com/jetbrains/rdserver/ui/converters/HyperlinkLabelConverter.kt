/*
 * Converts a HyperlinkLabel into a link model, copying its text and icon and tracking its default
 * properties. A click on the client side is turned back into a Swing click on the original label.
 * The click runs inside the client's screen bounds for the link, when those are known.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.icons.AllIcons
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeUserAction
import com.jetbrains.ide.model.uiautomation.screenPositionModel
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

class HyperlinkLabelConverter: RdConverter<HyperlinkLabel> {
    override fun convert(component: HyperlinkLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val action = BeUserAction()
        // The last argument is true only when the label's icon equals
        // AllIcons.Ide.External_link_arrow. The text is read once, at conversion time.
        val link = BeLink(label(""),
                component.text,
                label(""),
                action,
                false,
                component.icon == AllIcons.Ide.External_link_arrow
        ).also {
            ComponentConverterUtil.initDefaultProperties(it, component)
            ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, it, lifetime)
        }

        // Only the property is captured here. Its value is read at click time, so the latest
        // bounds the client reported are used.
        val clientBounds = link.screenPositionModel.clientBounds
        link.icon.set(component.icon?.toModel())

        action.click.advise(lifetime) {
            // If the client has not reported bounds yet, the value is null and null is passed on.
            BackendClientComponentHost.getInstance().withScreenBounds(component, clientBounds.value?.fromModel()) {
                component.doClick()
            }
        }

        return link
    }
}
