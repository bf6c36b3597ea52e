package com.jetbrains.rdserver.lux.awt

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.KeyEvent
import javax.swing.JPanel
import javax.swing.KeyStroke

/**
 * The content pane of a host window: holds the luxified component and notices key events that
 * nothing inside it handled.
 */
class LuxContentPaneWrapper(private val lifetime: Lifetime, private val component: Component) : JPanel(BorderLayout()) {
  private var catching = false
  private var keyEventCaught = false

  init {
    add(component, BorderLayout.CENTER)
  }

  /**
   * Runs the action (the dispatch of a client event) and tells whether a key event went up to this
   * pane without any component consuming it or binding its key stroke.
   */
  fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    catching = true
    // Reset on each call, so a key event caught in an earlier dispatch is not reported.
    keyEventCaught = false
    try {
      action()
    }
    finally {
      // Cleared in finally, so bindings processed outside this call never set the flag, even when
      // the action throws.
      catching = false
    }
    return keyEventCaught
  }

  override fun processKeyBinding(ks: KeyStroke, e: KeyEvent, condition: Int, pressed: Boolean): Boolean {
    val processed = super.processKeyBinding(ks, e, condition, pressed)
    // Only the ancestor-of-focused pass counts: it is the pass in which a key event from a focused
    // descendant reaches this pane.
    if (catching && !processed && !e.isConsumed && condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) keyEventCaught = true
    return processed
  }

  /**
   * While the host lives the component belongs here; one taken away (by re-adding it to another
   * parent) is reported, and the host then leaves it where it went.
   */
  override fun remove(index: Int) {
    // Compared by identity, so only removing the hosted component itself is reported.
    if (lifetime.isAlive && getComponent(index) === component) {
      logger<LuxContentPaneWrapper>().error(Throwable("Projected component $component was re-attached while shown on the client"))
    }
    super.remove(index)
  }
}
