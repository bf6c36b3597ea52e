// Stand-in for the IDE platform: Wayland specifics: there the compositor, not the application, places popup windows.
package com.intellij.ui.wayland

import java.awt.Window

/** Whether the window is a popup on Wayland, so that its position is only a hint to the compositor. */
fun isUnconstrainedPopupPositioning(window: Window): Boolean = System.getenv("WAYLAND_DISPLAY") != null && window.type == Window.Type.POPUP
