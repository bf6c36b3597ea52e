/*
 * Turns a ToolbarSplitButton into a BeToolbarSplitButton model for the client, first copying its
 * text and both icon lists. The model's doAction and doExpand signals, subscribed for the given
 * lifetime, call the component model's action or expand listeners. A property change listener then
 * mirrors later text and icon changes into the same result object.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.wm.impl.ToolbarSplitButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeToolbarSplitButton
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import java.awt.event.ActionEvent
import javax.swing.Icon

class ToolbarSplitButtonConverter : RdConverter<ToolbarSplitButton> {
    override fun convert(component: ToolbarSplitButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val result = BeToolbarSplitButton().apply {
            text.set(component.text)

            // mapNotNull drops any icon whose toModel gives null, so a model list can be shorter
            // than the component's.
            leftIcons.addAll(component.leftIcons.mapNotNull { it.toModel() })
            rightIcons.addAll(component.rightIcons.mapNotNull { it.toModel() })

            // The client's bounds are converted with fromModel and passed to withScreenBounds, and
            // the listeners run inside that block.
            doAction.advise(lifetime) { bounds ->
                BackendClientComponentHost.getInstance().withScreenBounds(component, bounds.fromModel()) {
                    // One event, with id 0, no command string and no modifiers, is shared by every
                    // listener in the loop.
                    val ae = ActionEvent(component, 0, null, System.currentTimeMillis(), 0)
                    for (l in component.model.actionListeners)
                        l.actionPerformed(ae)
                }
            }

            doExpand.advise(lifetime) { bounds ->
                BackendClientComponentHost.getInstance().withScreenBounds(component, bounds.fromModel()) {
                    val ae = ActionEvent(component, 0, null, System.currentTimeMillis(), 0)
                    for (l in component.model.expandListeners)
                        l.actionPerformed(ae)
                }
            }
        }

        // Keep the model in sync with later changes of the Swing component
        component.addPropertyChangeListener { evnt ->
            when (evnt.propertyName) {
                "text" -> result.text.set(evnt.newValue as? String)

                "leftIcons" -> {
                    // The list is cleared and then refilled, so the model holds only the new icons
                    // and no old ones.
                    result.leftIcons.clear()
                    result.leftIcons.addAll((evnt.newValue as List<Icon>).mapNotNull { it.toModel() })
                }

                "rightIcons" -> {
                    result.rightIcons.clear()
                    result.rightIcons.addAll((evnt.newValue as List<Icon>).mapNotNull { it.toModel() })
                }
            }
        }

        return result
    }
}
