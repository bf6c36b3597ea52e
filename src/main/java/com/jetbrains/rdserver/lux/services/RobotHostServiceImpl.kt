package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxRobotEvent
import com.jetbrains.rd.ide.model.LxRobotEventType
import com.jetbrains.rd.ide.model.getLuxModel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rdserver.core.getProtocol
import java.awt.Point

/**
 * The controller's robot: mouse actions of a host robot are done by the controller's client.
 */
class RobotHostServiceImpl(private val session: ClientAppSession) : RobotHostService {
  override fun sendEvent(type: LxRobotEventType, buttons: Int, point: Point?, amount: Int) {
    // The event is fired on this session's protocol. A null point is sent as null.
    session.getProtocol().getLuxModel().robotEvents.fire(LxRobotEvent(type, buttons, point?.toLx(), amount))
  }
}
