package com.jetbrains.rdserver.actions

import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Point

/** A point the client sent (e.g. of its mouse event), so that popups open where the client is. */
class ClientPoint(x: Int, y: Int) : Point(x, y)

/**
 * A point in a host component that stands for the client's own position in it. Its point is a plain one, not a
 * [ClientPoint], so that the popup context providers see it rather than the client's mouse position.
 */
class ClientRelativePoint(component: Component, x: Int, y: Int) : RelativePoint(component, Point(x, y))
