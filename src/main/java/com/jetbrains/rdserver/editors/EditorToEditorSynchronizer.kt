/*
 * Mirrors the caret, selection and scroll position of the `from` editor onto the `to` editor.
 * Listener callbacks on `from` only set flags in a shared state flow. A coroutine on the EDT waits
 * for 100 ms of quiet, applies the pending request to `to`, and then clears it. `install` must be
 * called before any change to `from` is noticed. A thread-local flag stops changes that come from
 * a sync from queuing new syncs.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.impl.ScrollRequestListener
import com.intellij.openapi.editor.impl.ScrollingModelImpl
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.document.adjustScrollPosition
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reflection.threadLocal
import java.awt.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Labels an editor by its file path, or by its document when it has no file, together with its
 * client; used by `dump`.
 */
private fun Editor.presentableName(): String = "${javaClass.simpleName}(${virtualFile?.path ?: document}, client=${clientId()})"

internal class EditorToEditorSynchronizer(
  private val from: Editor,
  private val to: Editor,
  private val lifetime: Lifetime
) :
  CaretListener,
  SelectionListener,
  VisibleAreaListener,
  ScrollRequestListener {

  data class Request(
    val carets: Boolean,
    val visibleArea: Boolean,
    val scrollRequest: ScrollRequest? = null
  ) {
    // Identity equality: every update is a distinct flow value, and compareAndSet only clears the request that was synced
    override fun equals(other: Any?): Boolean = other === this

    /**
     * Keeps the hash consistent with the identity-based `equals`.
     */
    override fun hashCode(): Int = super.hashCode()
  }

  /**
   * Listeners registered in `install` are removed when this disposable, nested in `lifetime`, is
   * disposed.
   */
  private val disposable = lifetime.createNestedDisposable("editorToEditorLifetime")

  /**
   * Starts with both flags set, so the first collection syncs everything once.
   */
  private val toUpdateFlow: MutableStateFlow<Request> = MutableStateFlow(Request(carets = true, visibleArea = true))

  init {
    adviseOnRemoteScroll(from)
    // Any modality lets syncs run while a modal dialog is open, and the client context ties the
    // changes to `to`'s client.
    lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement() + to.clientId().asContextElement()) {
      // Bursts of events collapse into a single sync; `collectLatest` cancels a sync that is still
      // suspended when a newer request arrives.
      toUpdateFlow.debounce(100)
        .collectLatest { request ->
          thisLogger().runAndLogException {
            doNotUpdate = true
            try {
              sync(request)
            }
            finally {
              // This succeeds only if no newer request replaced this one during the sync, so a
              // later change stays pending instead of being lost.
              toUpdateFlow.compareAndSet(request, emptyRequest)
              doNotUpdate = false
            }
          }
        }
    }
  }

  internal companion object {
    /**
     * Lives in the companion, so a sync on one thread silences the triggers of every synchronizer
     * on that thread, not only this one.
     */
    internal var doNotUpdate by threadLocal { false }

    private val emptyRequest = Request(carets = false, visibleArea = false)
  }

  private suspend fun sync(request: Request) {
    if (request.carets) {
      writeIntentReadAction {
        to.caretModel.setCaretsAndSelections(from.caretModel.caretsAndSelections)
      }
      to.adjustScrollPosition()
    }
    if (request.visibleArea) {
      val lastRequest = request.scrollRequest
      val visibleArea = from.scrollingModel.visibleArea
      val targetPosition =
        lastRequest?.targetPosition
        ?: from.xyToLogicalPosition(Point(0, visibleArea.y + visibleArea.height / 3))
      // Animation is off so `to` jumps to the target at once.
      to.scrollingModel.disableAnimation()
      to.scrollingModel.scrollTo(targetPosition, lastRequest?.type ?: ScrollType.CENTER)
      to.scrollingModel.enableAnimation()
    }
  }

  fun install() {
    from.selectionModel.addSelectionListener(this, disposable)
    from.caretModel.addCaretListener(this, disposable)
    from.scrollingModel.addVisibleAreaListener(this, disposable)
    (from.scrollingModel as? ScrollingModelImpl)?.addScrollRequestListener(this, disposable)
  }

  private fun adviseOnRemoteScroll(editor: Editor) {
    // Only editors that have remote data with a visible range get this subscription, and it is
    // dropped with `lifetime`.
    editor.getRemoteEditorData()?.visibleRange?.also {
      it.advise(lifetime) {
        headlessVisibleAreaChanged(editor, it.startOffset, it.endOffset)
      }
    }
  }

  override fun selectionChanged(e: SelectionEvent) {
    triggerUpdateCarets()
  }

  override fun caretPositionChanged(event: CaretEvent) {
    triggerUpdateCarets()
  }

  override fun visibleAreaChanged(e: VisibleAreaEvent) {
    // Visible-area changes made under any other client id are ignored.
    if(!ClientId.isCurrentlyUnderLocalId) return
    triggerUpdateVisibleArea(null)
  }

  private fun triggerUpdateCarets() {
    if (doNotUpdate) return
    // `copy` keeps the other flags, so a pending scroll is not dropped by a later caret change.
    toUpdateFlow.update { it.copy(carets = true) }
  }

  private fun triggerUpdateVisibleArea(scrollRequest: ScrollRequest?) {
    if (doNotUpdate) return
    toUpdateFlow.update {
      // A null request keeps any scroll target already stored.
      if (scrollRequest == null) {
        it.copy(visibleArea = true)
      }
      else {
        it.copy(visibleArea = true, scrollRequest = scrollRequest)
      }
    }
  }

  private fun headlessVisibleAreaChanged(editor: Editor, startOffset: Int, endOffset: Int) {
    val startLine = editor.offsetToLogicalPosition(startOffset).line
    val endLine = editor.offsetToLogicalPosition(endOffset).line
    val centerLine = (2 * startLine + endLine) / 3

    val centerLogicalPosition = LogicalPosition(centerLine, 0)
    triggerUpdateVisibleArea(ScrollRequest(centerLogicalPosition, ScrollType.CENTER))
  }

  override fun caretAdded(event: CaretEvent) {
    triggerUpdateCarets()
  }

  override fun caretRemoved(event: CaretEvent) {
    triggerUpdateCarets()
  }

  fun dump(): String {
    return buildString {
      appendLine("from Editor: ${from.presentableName()}")
      appendLine("to Editor: ${to.presentableName()}")
    }
  }

  /**
   * Called only when `install` found a `ScrollingModelImpl`. It keeps the exact target and scroll
   * type.
   */
  override fun scrollRequested(targetPosition: LogicalPosition, scrollType: ScrollType) {
    if (!ClientId.isCurrentlyUnderLocalId) return
    triggerUpdateVisibleArea(ScrollRequest(targetPosition, scrollType))
  }
}
