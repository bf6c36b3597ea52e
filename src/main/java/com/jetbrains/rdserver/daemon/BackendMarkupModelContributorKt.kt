/*
 * Provides helpers that find range markers by id from an editor, and that run many marker
 * operations under chunked suppression. performBulkOperation suppresses the contributor so that
 * each action only queues its changes. Every chunkSize elements it starts a new sequential
 * lifetime, which ends the previous suppression and, if no other request is open, flushes the
 * queue. The final terminate ends the last suppression.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.editors.BackendEditorHost

internal val logger = logger<BackendMarkupModelContributor>()

const val CHUNK_SIZE = 200

/**
 * Returns null when there is no current session or the editor has no synchronizer for it.
 * Otherwise the editor's own contributor is tried first, then the one for its document and
 * project.
 */
fun getRangeMarker(editor: Editor, id: Long): RangeMarkerEx? {
  val sessionForEditor = ClientSessionsUtil.getCurrentSessionOrNull(application) ?: return null
  BackendEditorHost.synchronizerForSession(editor, sessionForEditor) ?: return null
  val host = BackendMarkupHost.getInstance(sessionForEditor)
  return host.getContributor(editor)?.getRangeMarker(id)
         ?: host.getContributor(editor.document, editor.project)?.getRangeMarker(id)
}

internal fun <T> BackendMarkupModelContributor?.performInBulkIfPossible(elements: Iterable<T>,
                                                                        chuckSize: Int = CHUNK_SIZE,
                                                                        action: (T) -> Unit) {
  when (this) {
    // Without a contributor there is nothing to suppress, so the action simply runs on each
    // element.
    null -> elements.forEach(action)
    else -> performBulkOperation(elements, chuckSize, action)
  }

}

internal fun <T> BackendMarkupModelContributor.performBulkOperation(elements: Iterable<T>,
                                                                    chunkSize: Int = CHUNK_SIZE,
                                                                    action: (T) -> Unit) {
  assert(chunkSize > 0 || chunkSize == -1)
  val definition = LifetimeDefinition()
  try {
    val sld = SequentialLifetimes(definition.lifetime)
    // A chunk size of -1 keeps one suppression over all elements. For example, with a size of 200
    // and 450 elements, suppression restarts at indices 0, 200 and 400, so flushes happen there
    // and at terminate for the last 50.
    when (chunkSize) {
      -1 -> {
        suppressor.suppress(sld.next(), "performBulkAddOperation")
        elements.forEach(action)
      }
      else -> elements.forEachIndexed { counter, element ->
        if (counter % chunkSize == 0) {
          suppressor.suppress(sld.next(), "performBulkAddOperation")
        }
        action(element)
      }
    }
  }
  finally {
    definition.terminate()
  }
}
