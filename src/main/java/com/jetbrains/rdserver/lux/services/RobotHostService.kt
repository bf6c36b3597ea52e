/*
 * Service for sending robot input events. Its lookup returns the controller session's instance, or
 * null when there is no controller session, and throws if that session lacks the service.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.util.application
import com.jetbrains.rd.ide.model.LxRobotEventType
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

import java.awt.Point

interface RobotHostService {
  fun sendEvent(type: LxRobotEventType, buttons: Int, point: Point?, amount: Int)

  companion object {
    internal fun getControllerInstance(): RobotHostService? {
      return application.getControllerSessionOrNull()
        ?.run { checkNotNull(getService(RobotHostService::class.java)) { "Can't find service for $this" } }
    }
  }
}
