// Stand-in for the IDE platform: the IDE's icons, as named empty icons of the usual size.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** An icon known by its path; it paints nothing here. */
class NamedIcon internal constructor(val path: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = Unit
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = path
}

/**
 * Only these few icons exist in this stub, unlike the platform's AllIcons, which has many more,
 * each drawn from its image.
 */
object AllIcons {
  object Actions { @JvmField val StopRefresh: Icon = NamedIcon("actions/stopRefresh.svg") }
  object CodeWithMe { @JvmField val CwmScreenOn: Icon = NamedIcon("codeWithMe/cwmScreenOn.svg") }
  object General {
    @JvmField val Error: Icon = NamedIcon("general/error.svg")
    @JvmField val OpenInToolWindow: Icon = NamedIcon("general/openInToolWindow.svg")
  }
  object Icons { object Ide { @JvmField val MenuArrow: Icon = NamedIcon("icons/ide/menuArrow.svg") } }
  object Ide {
    @JvmField val External: Icon = NamedIcon("ide/external.svg")
    @JvmField val External_link_arrow: Icon = NamedIcon("ide/external_link_arrow.svg")
  }
  object Modules { @JvmField val Split: Icon = NamedIcon("modules/split.svg") }
  object Nodes { @JvmField val Folder: Icon = NamedIcon("nodes/folder.svg") }
  object RunConfigurations { object TestState { @JvmField val Run: Icon = NamedIcon("runConfigurations/testState/run.svg") } }
  object Toolbar { @JvmField val Unknown: Icon = NamedIcon("toolbar/unknown.svg") }
}
