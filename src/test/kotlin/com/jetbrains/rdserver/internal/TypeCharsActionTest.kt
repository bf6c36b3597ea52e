/*
 * Drives TypeCharsAction on a fresh editor. A first instance must leave exactly "xxx" in the
 * document, and a second, slower one invoked twice must stop growing the text.
 */
package com.jetbrains.rdserver.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TypeCharsActionTest {
  @Test
  fun `the typing action types its character the given number of times, and a second invocation stops it`() {
    val document = DocumentImpl("")
    val editor = EditorFactory.getInstance().createEditor(document, TestHost.project, EditorKind.MAIN_EDITOR)
    val event = AnActionEvent.createFromDataContext("test", Presentation(), SimpleDataContext.builder().add(CommonDataKeys.EDITOR, editor).build())
    TypeCharsAction(3, 'x', 10).actionPerformed(event)
    waitFor("the typing") { document.text.takeIf { it == "xxx" } }

    val slow = TypeCharsAction(100, 'y', 100)
    slow.actionPerformed(event)
    waitFor("the first character") { document.text.takeIf { it.contains('y') } }
    slow.actionPerformed(event)
    // The length read between two 300 ms pauses must not change, which shows typing has stopped
    // rather than slowed.
    Thread.sleep(300)
    val typed = document.text.length
    Thread.sleep(300)
    assertEquals(typed, document.text.length)
    // Fewer than 10 of the 100 requested characters means the second invocation cut the run short.
    assertTrue(typed < 10)
  }
}
