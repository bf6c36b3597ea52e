/*
 * Checks that pinned debugger members reach a client through the pin-to-top model. An item pinned
 * before the client connects arrives first, and later pins and unpins follow in order. The test
 * subscribes to the model's add and remove signals under one lifetime. It collects them into
 * copy-on-write lists that the test thread reads while they are being filled, and it terminates
 * the lifetime at the end.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.xdebugger.impl.pinned.items.PinnedItemInfo
import com.intellij.xdebugger.impl.pinned.items.XDebuggerPinToTopManager
import com.jetbrains.rd.ide.model.PinToTopInfo
import com.jetbrains.rd.ide.model.PinToTopModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PinToTopTest {
  @Test
  fun `the client gets the members pinned before it asked, then each pin and unpin`() {
    val manager = XDebuggerPinToTopManager.getInstance(TestHost.project)
    // Pinned before the client exists, so its arrival shows that existing pins are sent when the
    // client subscribes.
    manager.addItemInfo(PinnedItemInfo("Point", "x"))
    val added = CopyOnWriteArrayList<PinToTopInfo>()
    val removed = CopyOnWriteArrayList<PinToTopInfo>()
    val lifetime = LifetimeDefinition()
    val client = TestHost.newClient("debugger-user")
    val connection = TestHost.connectGuest(client)
    connection.act { protocol ->
      val model = TestHost.solution(protocol).getOrCreateExtension("pinToTopModel", PinToTopModel::class) { PinToTopModel() }
      model.addPinToTopInfo.advise(lifetime) { added += it }
      model.removePinToTopInfo.advise(lifetime) { removed += it }
    }
    waitFor("the earlier pin") { added.firstOrNull() }

    // Pin y, then unpin x, on the EDT. The expected result is x then y in added, and only x in
    // removed.
    onEdt {
      manager.addItemInfo(PinnedItemInfo("Point", "y"))
      manager.removeItemInfo(PinnedItemInfo("Point", "x"))
    }
    // Waiting for the unpin is enough, since the pin of y was made before it.
    waitFor("the unpin") { removed.firstOrNull() }
    assertEquals(listOf(PinToTopInfo("Point", "x"), PinToTopInfo("Point", "y")), added)
    assertEquals(listOf(PinToTopInfo("Point", "x")), removed)
    lifetime.terminate()
  }
}
