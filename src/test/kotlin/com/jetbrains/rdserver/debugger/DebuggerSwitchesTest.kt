/*
 * Covers two backend switches. One is the registry key that turns on the split debugger for remote
 * development. The other is the filter that drops breakpoint editing actions from a client's
 * gutter. Gutter is a minimal intention action whose text and family name are both the given name,
 * so the filter can tell these actions apart only by that name.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.SplitDebuggerMode
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ui.intentions.BackendIntentionActionFilter
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DebuggerSwitchesTest {
  private class Gutter(private val name: String) : IntentionAction {
    override fun getText() = name
    override fun getFamilyName() = name
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = true
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
  }

  @Test
  fun `the remote host runs the debugger split while its registry key is on`() {
    // Evaluated only for its side effects, before the registry key is read.
    TestHost.project
    val key = Registry.get("xdebugger.toolwindow.split.remdev")
    assertTrue(SplitDebuggerMode.isSplitDebugger())
    key.setValue(false)
    // The finally block turns the key back on, so later tests still see the split debugger
    // whatever this assertion does.
    try {
      assertFalse(SplitDebuggerMode.isSplitDebugger())
    }
    finally {
      key.setValue(true)
    }
  }

  @Test
  fun `a client's gutter offers no breakpoint editing intentions, other gutter actions stay`() {
    // also calls liveController for its side effect and passes the controller itself on to
    // projectSession.
    val session = TestHost.projectSession(TestHost.controller.also { TestHost.liveController() })
    assertFalse(BackendIntentionActionFilter.acceptGutterAction(Gutter("Remove breakpoint"), session))
    assertFalse(BackendIntentionActionFilter.acceptGutterAction(Gutter("Edit breakpoint"), session))
    // Only the breakpoint names are dropped, and Run to cursor is kept.
    assertTrue(BackendIntentionActionFilter.acceptGutterAction(Gutter("Run to cursor"), session))
  }
}
