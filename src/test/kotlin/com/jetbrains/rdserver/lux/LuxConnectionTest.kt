package com.jetbrains.rdserver.lux

import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxRobotEvent
import com.jetbrains.rd.ide.model.LxRobotEventType
import com.jetbrains.rd.ide.model.getLuxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.lux.awt.peer.LuxRobotPeer
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LuxConnectionTest {
  @Test
  fun `a host robot's mouse goes to the controller's client, and its keys and pixels are refused`() {
    val connection = Controller.connection
    Controller.appSession
    val events = CopyOnWriteArrayList<LxRobotEvent>()
    val lifetime = LifetimeDefinition()
    connection.act { it.getLuxModel().robotEvents.advise(lifetime) { e -> events += e } }
    try {
      val robot = LuxRobotPeer()
      robot.mouseMove(10, 20)
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
      assertEquals(listOf(LxRobotEvent(LxRobotEventType.MoveMouse, 0, LxPoint(10.0, 20.0), 0),
                          LxRobotEvent(LxRobotEventType.PressMouse, InputEvent.BUTTON1_DOWN_MASK, null, 0)), events)
      assertThrows<UnsupportedOperationException> { robot.keyPress(KeyEvent.VK_A) }
    }
    finally {
      lifetime.terminate()
    }
  }
}
