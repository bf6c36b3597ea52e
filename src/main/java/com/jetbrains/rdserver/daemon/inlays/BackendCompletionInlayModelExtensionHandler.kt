/*
 * Mirrors the editor's inline completion state into a protocol model and lets that model close the
 * completion being shown. For an editor contributor that has a model stored under KEY, it adds a
 * listener to the editor's inline completion handler that sets hasInlineCompletionSession on
 * Request and clears it on Hide. It also advises escapeInlineCompletion, so each signal hides the
 * current completion context. Both subscriptions end with the given lifetime, and nothing is wired
 * when Rhizome is used.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEventListener
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType.Hide
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType.Request
import com.intellij.codeInsight.inline.completion.InlineCompletionRemDevUtils
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.InlineCompletionEventsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

class BackendCompletionInlayModelExtensionHandler : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    if (contributor !is BackendEditorMarkupModelContributor) return

    if (InlineCompletionRemDevUtils.isRhizomeUsed()) return

    val model = contributor.getExtension(KEY) ?: return

    // If the editor has no inline completion handler, no listener is added and the session flag is
    // never updated; the listener is tied to the lifetime through a nested disposable.
    InlineCompletion.getHandlerOrNull(contributor.editor)?.addEventListener(object : InlineCompletionEventListener {
      override fun on(event: InlineCompletionEventType) {
        // Any other event type leaves the flag unchanged, so it stays true from a Request until
        // the next Hide.
        when (event) {
          is Request -> {
            model.hasInlineCompletionSession.set(true)
          }
          is Hide -> {
            model.hasInlineCompletionSession.set(false)
          }
        }
      }
    }, lifetime.createNestedDisposable())

    model.escapeInlineCompletion.advise(lifetime) {
      // With no active context there is nothing to hide, so the escape signal is ignored.
      val context =
        InlineCompletionContext.getOrNull(contributor.editor) ?: return@advise

      InlineCompletion.getHandlerOrNull(contributor.editor)?.hide(context)
    }
  }

  companion object {
    /**
     * The contributor stores the events model under this key, and consume reads it from there.
     */
    val KEY: Key<InlineCompletionEventsModel> = Key.create("COMPLETION_INLAY_EVENTS_MODEL_EXTENSION_KEY")
  }
}
