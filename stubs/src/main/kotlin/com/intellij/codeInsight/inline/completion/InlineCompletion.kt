// Stand-in for the IDE platform: inline completion, a grey suggestion session per editor with its event listeners.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import java.util.concurrent.CopyOnWriteArrayList

sealed class InlineCompletionEventType {
  class Request(val editor: Editor) : InlineCompletionEventType()
  class Hide(val context: InlineCompletionContext) : InlineCompletionEventType()
}

fun interface InlineCompletionEventListener {
  fun on(event: InlineCompletionEventType)
}

/** Runs the inline completion sessions of one editor and tells its listeners. */
class InlineCompletionHandler(val editor: Editor) {
  private val listeners = CopyOnWriteArrayList<InlineCompletionEventListener>()

  fun addEventListener(listener: InlineCompletionEventListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** Starts a session in the editor. */
  fun invoke(): InlineCompletionContext {
    InlineCompletionContext.getOrNull(editor)?.let { hide(it) }
    val context = InlineCompletionContext(editor)
    editor.putUserData(InlineCompletionContext.KEY, context)
    listeners.forEach { it.on(InlineCompletionEventType.Request(editor)) }
    return context
  }

  fun hide(context: InlineCompletionContext) {
    if (editor.getUserData(InlineCompletionContext.KEY) === context) editor.putUserData(InlineCompletionContext.KEY, null)
    listeners.forEach { it.on(InlineCompletionEventType.Hide(context)) }
  }
}

object InlineCompletion {
  private val HANDLER = Key.create<InlineCompletionHandler>("InlineCompletionHandler")

  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = editor.getUserData(HANDLER)

  fun install(editor: Editor): InlineCompletionHandler =
    getHandlerOrNull(editor) ?: InlineCompletionHandler(editor).also { editor.putUserData(HANDLER, it) }
}

object InlineCompletionRemDevUtils {
  /** Whether inline completion state reaches the client through the shared entity store instead of inlays. */
  fun isRhizomeUsed(): Boolean = Registry.`is`("inline.completion.rem.dev.use.rhizome", false)
}
