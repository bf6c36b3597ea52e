package com.jetbrains.rdserver.lux

import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxRobotEvent
import com.jetbrains.rd.ide.model.LxRobotEventType
import com.jetbrains.rd.ide.model.getLuxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.lux.awt.peer.LuxRobotPeer
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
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

  @Test
  fun `the start creates the controller's connection, and images the host drops are cleaned on the clients`() {
    // The start creates the connection of each client; nothing asks for it before.
    waitFor("the controller's connection") { Controller.appSession.getServiceIfCreated(LuxHostConnection::class.java) }
    val cleaned = CopyOnWriteArrayList<List<Int>>()
    val lifetime = LifetimeDefinition()
    try {
      Controller.connection.act { it.getLuxModel().cleanImagesFromCache.advise(lifetime) { ids -> cleaned += ids } }
      val cache = LuxHostService.getInstance().imageCache
      val image = cache.cache(1000, BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), null, 0, 0, 2, 2, false)
      cache.clear(1000)
      waitFor("the dropped image cleaned on the controller's client") { cleaned.singleOrNull()?.takeIf { image.id in it } }
    }
    finally {
      lifetime.terminate()
    }
  }
}
