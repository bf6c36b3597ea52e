/*
 * A Swing mouse event for client-side input that also carries the component rectangle. Its point
 * accessors return ClientPoint instances holding the superclass coordinates.
 */
package com.jetbrains.rdserver.actions

import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent

/**
 * A [MouseEvent] whose points are reported as [ClientPoint].
 */
internal class ClientMouseEvent(
  source: Component,
  id: Int,
  whenTime: Long,
  modifiers: Int,
  x: Int, y: Int,
  clickCount: Int,
  popupTrigger: Boolean,
  button: Int,
  val componentRect: Rectangle,
) : MouseEvent(source, id, whenTime, modifiers, x, y, clickCount, popupTrigger, button) {

  /**
   * Same x and y as the superclass point; only the returned type changes.
   */
  override fun getPoint(): Point {
    val point = super.getPoint()
    return ClientPoint(point.x, point.y)
  }

  /**
   * Wraps the screen location the same way.
   */
  override fun getLocationOnScreen(): Point {
    val point = super.getLocationOnScreen()
    return ClientPoint(point.x, point.y)
  }
}
