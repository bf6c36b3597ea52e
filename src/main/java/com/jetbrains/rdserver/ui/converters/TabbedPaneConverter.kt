/*
 * Maps three kinds of tab containers to tabbed controls by passing each one to a handler object
 * and returning the control that handler builds. It also provides the shared builder for a single
 * tab. That builder converts the tab's component and stacks any fore-side and side components
 * above it. When the tab has an action group, it then places the tab's action toolbar in a
 * horizontal grid with that result.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.TabbedPane
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.TabInfo
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JTabbedPane

/** A Swing tabbed pane becomes a tabbed control whose selection follows the pane's both ways. */
class TabbedPaneConverter : RdConverter<JTabbedPane> {
  override fun convert(component: JTabbedPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    BeTabbedPaneHandler(component, trackOptions, lifetime).control
}

/** Other tabbed panes of the platform become a tabbed control of their tabs as they are now. */
class TabbedPaneWrapperConverter : RdConverter<TabbedPane> {
  override fun convert(component: TabbedPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    BeTabbedPaneWrapperHandler(component, trackOptions, lifetime).control
}

/** Tabs become a tabbed control; tabs whose headers are hidden show only the selected tab's content. */
class JBTabsConverter : RdConverter<JBTabs> {
  override fun convert(component: JBTabs, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    if (component.presentation.isHideTabs) BeHiddenJBTabsHandler(component, trackOptions, lifetime).beControl
    else BeJBTabsHandler(component, trackOptions, lifetime).control
}

internal fun createTabInfoTab(tab: TabInfo, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val tabComponent = tab.component.toBeModel(trackOptions, lifetime)
    // With no header components, the converted content is used as is. Otherwise a header row goes
    // above the content. When both header components exist, that row holds the fore-side component
    // at its own size, then the side component filling the rest, aligned left.
    val maybeHeadedComponent = if (tab.foreSideComponent == null && tab.sideComponent == null) tabComponent else {
        verticalGrid(BeMarginType.None) {
            if (tab.foreSideComponent != null) {
                if (tab.sideComponent != null) {
                    row {
                        horizontalGrid(BeMarginType.None) {
                            column {
                                tab.foreSideComponent!!.toBeModel(trackOptions, lifetime)
                            }
                            column(BeSizingType.Fill, BeAlignment.Left) {
                                tab.sideComponent!!.toBeModel(trackOptions, lifetime)
                            }
                        }
                    }
                }
                else {
                    row {
                        tab.foreSideComponent!!.toBeModel(trackOptions, lifetime)
                    }
                }
            }
            else {
                row {
                    tab.sideComponent!!.toBeModel(trackOptions, lifetime)
                }
            }

            // The content row fills the height left under the header.
            row(BeSizingType.Fill) {
                tabComponent
            }
        }
    }

    val actionsGroup = tab.group ?: return maybeHeadedComponent
    // When a group is set, the tab must also have a place and an actions context component,
    // otherwise the non-null assertions throw.
    val actionsGroupBe = createBeToolbar(actionsGroup,
        tab.place!!,
        tab.actionsContextComponent!!,
        isVertical = false,
        trackOptions,
        lifetime)
    return horizontalGridOf(BeMarginType.None, actionsGroupBe to false, maybeHeadedComponent to true)
}
