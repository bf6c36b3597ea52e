/*
 * Shows a hint through the Guest client's ClientHintManager and checks it is sent to the client's
 * hint collection with the hide-by-escape flag, and that hiding it on the client ends the hint on
 * the host and removes it from the collection.
 */
package com.jetbrains.rdserver.codeInsight

import com.intellij.codeInsight.hint.ClientHintManager
import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeWithMe.ClientId
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.ide.model.BeHintCollection
import com.jetbrains.rd.ide.model.BeHintDisplayFlags
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.Guest
import java.awt.Point
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuestHintManagerTest {
  /**
   * Runs on the EDT under the guest's client id, so `getCurrentInstance` gives the guest's hint
   * manager.
   */
  private fun <T> asGuest(action: (ClientHintManager) -> T): T =
    TestHost.onEdt { ClientId.withClientId(Guest.client.clientId) { action(ClientHintManager.getCurrentInstance()) } }

  @Test
  fun `a hint shown for a client goes to the client's hint collection, and hiding it there ends it on the host`() {
    // The collection is made on the client and set in its UI automation model before any hint is
    // shown, so it is there to receive the hint.
    val collection = Guest.connection.act { protocol -> BeHintCollection().also { protocol.getUIAutomationInteractionModel().hintCollection.set(it) } }
    val hidden = CompletableFuture<Unit>()
    // Hides on Escape, with timeout 0; the callback completes `hidden` when the host hides the
    // hint.
    asGuest { it.showHint(JLabel("Press Escape"), RelativePoint(JPanel(), Point(0, 0)), HintManager.HIDE_BY_ESCAPE, 0) { hidden.complete(Unit) } }

    // Exactly one hint must arrive; `singleOrNull` keeps waiting while there are none.
    val hint = waitFor("the hint on the client") { collection.hints.values.singleOrNull() }
    assertEquals(listOf(BeHintDisplayFlags.HideByEscape), hint.settings.displayFlags)
    // The host enables the guest's escape handler while its hide-by-escape hint is showing.
    assertTrue(asGuest { it.isEscapeHandlerEnabled })

    // The client fires the hint's hidden signal, which the host must act on.
    Guest.connection.act { hint.onHidden.fire() }
    // Waits up to 20 seconds for the host's callback and fails with a timeout otherwise.
    hidden.get(20, TimeUnit.SECONDS)
    waitFor("the hint to leave the collection") { collection.hints.isEmpty().takeIf { it } }
  }
}
