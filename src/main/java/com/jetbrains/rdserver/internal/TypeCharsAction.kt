/*
 * Types one character into the current editor over and over from a background thread, and lets the
 * same action stop the run. actionPerformed either clears the shared isRunning flag or starts a
 * TypeSession thread. The loop sets the flag, queues each keystroke on the UI thread and then
 * sleeps, while update reads the flag to swap the icon and text.
 */
package com.jetbrains.rdserver.internal

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.getApplication
import com.jetbrains.rdserver.SplitBackendBundle
import kotlin.concurrent.thread

class TypeCharsAction(
  private val times: Int = 100,            // how many times to repeat
  private val typedChar: Char = '(',      // char to type
  private val delayMillis: Long = 300L    // delay between each type, ms
) : AnAction() {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun displayTextInToolbar(): Boolean = true

  /**
   * The worker thread writes this flag, and so do actionPerformed and update's background thread,
   * so it is volatile; the loop polls it to know when to stop.
   */
  @Volatile private var isRunning: Boolean = false

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    // The action is enabled only when an editor is in context, so actionPerformed normally finds
    // one.
    presentation.isEnabledAndVisible = e.getData(CommonDataKeys.EDITOR) != null
    if (isRunning) {
      presentation.icon = AllIcons.Actions.StopRefresh
      presentation.text = SplitBackendBundle.message("action.typechars.cancel.text")
    }
    else {
      presentation.icon = AllIcons.RunConfigurations.TestState.Run
      presentation.text = SplitBackendBundle.message("action.typechars.text")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Invoking the action again while it runs works as cancel: the loop sees the cleared flag at
    // its next check, so it stops within about one delayMillis.
    if (isRunning) {
      isRunning = false
      return
    }

    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val typeSession = TypeSession(editor as EditorImpl)
    thread(name = "TypeCharsAction") { typeSession.runLoop() }
  }

  private inner class TypeSession(private val editor: EditorImpl) {
    fun runLoop() {
      isRunning = true;
      try {
        // With the defaults this is 100 keystrokes 300 ms apart, about 30 seconds in all.
        repeat(times) {
          if (!isRunning) return
          if (editor.project?.isDisposed == true) return
          // Editor changes must happen on the UI thread, so each keystroke is queued; one already
          // queued still runs after a stop.
          getApplication().invokeLater(Runnable {
            editor.type(typedChar.toString())
          })
          Thread.sleep(delayMillis)
        }
      } catch (_: InterruptedException) {
        isRunning = false
      } finally {
        // This runs on every exit, including the early returns, so the action goes back to its
        // start state.
        isRunning = false;
      }
    }
  }
}
