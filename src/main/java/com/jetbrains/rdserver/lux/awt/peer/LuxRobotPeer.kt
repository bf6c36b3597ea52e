/*
 * Implements a robot peer that turns mouse presses, releases, moves and wheel turns into
 * LxRobotEventType events sent through the RobotHostService controller instance. Each sendEvent
 * call passes the event type, the button mask, a point and a wheel amount, with 0 or null in the
 * unused slots. Key events and pixel reads throw UnsupportedOperationException.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.jetbrains.rd.ide.model.LxRobotEventType
import com.jetbrains.rdserver.lux.services.RobotHostService
import java.awt.Point
import java.awt.Rectangle
import java.awt.peer.RobotPeer

class LuxRobotPeer : RobotPeer {
  /**
   * The controller is looked up again on each access, so a call made with no controller session
   * throws IllegalStateException.
   */
  private val robotService get() = RobotHostService.getControllerInstance() ?: throw IllegalStateException("No controller session found")

  override fun mousePress(buttons: Int) {
    robotService.sendEvent(LxRobotEventType.PressMouse, buttons, null, 0)
  }

  override fun mouseMove(x: Int, y: Int) {
    // Coordinates are sent unchanged, which matches the absolute-coordinate answer below.
    robotService.sendEvent(LxRobotEventType.MoveMouse, 0, Point(x, y), 0)
  }

  override fun mouseRelease(buttons: Int) {
    robotService.sendEvent(LxRobotEventType.ReleaseMouse, buttons, null, 0)
  }

  override fun mouseWheel(amount: Int) {
    // The wheel amount goes in the last slot, with no buttons and no point.
    robotService.sendEvent(LxRobotEventType.RotateWheel, 0, null, amount)
  }

  override fun keyPress(keyCode: Int) {
    throw UnsupportedOperationException("Should not be called on remdev host")
  }

  override fun keyRelease(keycode: Int) {
    throw UnsupportedOperationException("Should not be called on remdev host")
  }

  override fun getRGBPixel(x: Int, y: Int): Int {
    throw UnsupportedOperationException("Should not be called on remdev host")
  }

  override fun getRGBPixels(bounds: Rectangle?): IntArray? {
    throw UnsupportedOperationException("Should not be called on remdev host")
  }

  /**
   * Robot coordinates are treated as absolute screen positions.
   */
  override fun useAbsoluteCoordinates(): Boolean {
    return true
  }
}
