package com.jetbrains.rdserver.editors

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.ScrollRequestListener
import com.intellij.openapi.editor.impl.ScrollingModelImpl
import com.intellij.openapi.rd.util.userData
import com.intellij.openapi.util.Disposer

data class ScrollRequest(val targetPosition: LogicalPosition, val type: ScrollType)

/**
 * Keeps the last scroll request made to a client's editor before it is bound, and hands it to the
 * editor's synchronizer once it is, so that the client scrolls where the host asked.
 */
internal object EditorScrollingAccumulator {
  private class Tracker : ScrollRequestListener, Disposable {
    var lastRequest: ScrollRequest? = null

    override fun scrollRequested(targetPosition: LogicalPosition, scrollType: ScrollType) {
      // Later requests overwrite earlier ones, so only the last reaches the synchronizer.
      lastRequest = ScrollRequest(targetPosition, scrollType)
    }

    override fun dispose() {}
  }

  private var Editor.scrollTracker: Tracker? by userData()

  fun startTracking(editor: Editor) {
    // Editors without the impl scrolling model or editor disposable are not tracked, and
    // finishTracking then does nothing.
    val scrollingModel = editor.scrollingModel as? ScrollingModelImpl ?: return
    val tracker = Tracker()
    Disposer.register((editor as? EditorImpl)?.disposable ?: return, tracker)
    // With the tracker as parent disposable, disposing it removes the listener; it is also
    // disposed with the editor if tracking never finishes.
    scrollingModel.addScrollRequestListener(tracker, tracker)
    editor.scrollTracker = tracker
  }

  fun finishTracking(editor: Editor, synchronizer: BackendEditorSynchronizer) {
    val tracker = editor.scrollTracker ?: return
    // Cleared before the request is replayed, so a second call does nothing.
    editor.scrollTracker = null
    Disposer.dispose(tracker)
    tracker.lastRequest?.let { synchronizer.scrollRequested(it.targetPosition, it.type) }
  }
}
