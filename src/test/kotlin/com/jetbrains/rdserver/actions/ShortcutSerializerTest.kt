/*
 * Checks that CustomTypeRpcSerializer turns a Ctrl+C keyboard shortcut into a
 * KeyboardShortcutModel stored under the ShortcutModelSerializer key, with the key code and
 * modifiers kept and no second stroke, and that deserializing that value back into a Shortcut
 * gives null.
 */
package com.jetbrains.rdserver.actions

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rdserver.TestHost
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ShortcutSerializerTest {
  @Test
  fun `a keyboard shortcut goes over RPC as its model, and nothing comes back`() {
    // Only touches the project, so the test host has started before the serializer is used; the
    // value is not needed.
    TestHost.project
    val stroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK)
    val shortcut = KeyboardShortcut(stroke, null)
    // The serialized value is a map keyed by serializer; `!!` fails the test if the shortcut was
    // not serialized at all.
    val sent = CustomTypeRpcSerializer.serializeValue(shortcut)!!
    val model = sent[ShortcutModelSerializer] as KeyboardShortcutModel
    assertEquals(KeyEvent.VK_C, model.firstKeyStroke.keyCode)
    assertEquals(stroke.modifiers, model.firstKeyStroke.modifiers)
    assertNull(model.secondKeyStroke)
    // The way back is one-directional: reading the same value as a Shortcut gives null.
    assertNull(CustomTypeRpcSerializer.deserializeValue(sent, Shortcut::class))
  }
}
