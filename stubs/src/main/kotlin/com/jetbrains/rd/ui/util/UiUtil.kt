// Stand-in for the protocol library's UI integration: anchors of popups, and shortcut sets as text and as models.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.ShortcutModel
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/** A place along one side of a component, as the fraction of the side's length. */
enum class Anchor(val value: Double) {
  START(0.0), MIDDLE(0.5), END(1.0);

  companion object {
    /** The corner, edge middle or centre that the horizontal [x] and vertical [y] places make. */
    fun toPosition(x: Anchor, y: Anchor): BeComponentAnchor = when (y) {
      START -> when (x) { START -> BeComponentAnchor.TOP_LEFT; MIDDLE -> BeComponentAnchor.TOP_MIDDLE; END -> BeComponentAnchor.TOP_RIGHT }
      MIDDLE -> when (x) { START -> BeComponentAnchor.LEFT_MIDDLE; MIDDLE -> BeComponentAnchor.CENTER; END -> BeComponentAnchor.RIGHT_MIDDLE }
      END -> when (x) { START -> BeComponentAnchor.BOTTOM_LEFT; MIDDLE -> BeComponentAnchor.BOTTOM_MIDDLE; END -> BeComponentAnchor.BOTTOM_RIGHT }
    }
  }
}

private fun KeyStroke.text(): String {
  val modifiers = KeyEvent.getModifiersExText(modifiers)
  val key = KeyEvent.getKeyText(keyCode)
  return if (modifiers.isEmpty()) key else "$modifiers+$key"
}

/** The set's keyboard shortcuts as the user reads them. */
fun ShortcutSet.getStringPresentation(): List<String> =
  shortcuts.filterIsInstance<KeyboardShortcut>().map { shortcut ->
    listOfNotNull(shortcut.firstKeyStroke, shortcut.secondKeyStroke).joinToString(", ") { it.text() }
  }

internal fun KeyStroke.toModel(): KeyStrokeModel = KeyStrokeModel(keyChar, keyCode, modifiers, isOnKeyRelease)

/** The set's keyboard shortcuts, to invoke a context action by. */
fun ShortcutSet.getContextActionShortcut(): List<ShortcutModel> =
  shortcuts.filterIsInstance<KeyboardShortcut>().map { KeyboardShortcutModel(it.firstKeyStroke.toModel(), it.secondKeyStroke?.toModel()) }
