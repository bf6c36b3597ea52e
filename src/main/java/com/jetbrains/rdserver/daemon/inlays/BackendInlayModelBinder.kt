/*
 * Mirrors an editor's inlays to the frontend through the contributor's addOrUpdateRangeMarkers and
 * removeRangeMarkers calls. Binding first sends every existing inlay. It then forwards additions,
 * updates and removals from an InlayModel listener, and declarative model changes from a
 * message-bus subscription. During batch mode, changes collect in two shared sets that are flushed
 * when the batch finishes. Attached presentation listeners are tracked in a map so they can be
 * detached when the lifetime ends.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.hints.BlockInlayRenderer
import com.intellij.codeInsight.hints.InlineInlayRenderer
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayUpdateListener
import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRendererBase
import com.intellij.codeInsight.hints.presentation.PresentationListener
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.SmartList
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler
import java.awt.Dimension
import java.awt.Rectangle

/**
 * The presentation listener is kept in the inlay's user data, so disposal can check whether the
 * stored listener is still the one this binding set.
 */
private var Inlay<*>.listener: PresentationListener? by userData()

class BackendInlayModelBinder : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // Only editor-bound contributors have an editor whose inlays can be mirrored; any other
    // contributor is ignored.
    if (contributor !is BackendEditorMarkupModelContributor) return

    val editor = contributor.editor
    val inlayModel = editor.inlayModel

    inlayModel.setConsiderCaretPositionOnDocumentUpdates(false)

    with(contributor) {
      bind(lifetime, editor.inlayModel, contributor.appSession)
    }
  }

  private fun BackendEditorMarkupModelContributor.bind(lifetime: Lifetime, inlayModel: InlayModel, session: ClientAppSession) {
    // Changes made during batch mode are queued here and flushed by onBatchModeFinish. Because
    // these are sets, repeated changes to one marker are sent once.
    val toAddOrUpdate = mutableSetOf<RangeMarkerEx>()
    val toRemove = mutableSetOf<RangeMarkerEx>()
    // Presentation listeners attached by this binding, detached when the lifetime ends.
    val attachedListeners = HashMap<Inlay<*>, PresentationListener>()
    val inlayListener = object : InlayModel.Listener {
      override fun onAdded(inlay: Inlay<*>) {
        val rangeMarker = inlay as RangeMarkerEx
        if (inlayModel.isInBatchMode) {
          toAddOrUpdate.add(rangeMarker)
        }
        else {
          addOrUpdateRangeMarkers(SmartList(rangeMarker))
        }

        // Inlays not accepted by BackendInlayWithPresentationModelCreator are sent as range
        // markers only, with no presentation listener.
        val isCompoundInlay = !BackendInlayWithPresentationModelCreator.isPresentationInlayAccepted(inlay, session)
        if (isCompoundInlay) return

        // Listeners attached by this binding are tracked per inlay, so a repeated onAdded or
        // onUpdated never attaches a second listener.
        if (!attachedListeners.containsKey(inlay)) {
          // sizeChanged is not needed, we will send update of rangemarker on any change of presentation
          inlay.listener = object : PresentationListener {
            override fun contentChanged(area: Rectangle) {
              if (inlayModel.isInBatchMode) {
                toAddOrUpdate.add(rangeMarker)
              }
              else {
                addOrUpdateRangeMarkers(SmartList(rangeMarker))
              }
            }
            override fun sizeChanged(previous: Dimension, current: Dimension) {}
          }
          // The listener is recorded before it is attached, so disposal can detach it from
          // whichever presentations received it.
          attachedListeners[inlay] = inlay.listener ?: return

          when (val renderer = inlay.renderer as? InlineInlayRenderer) {
            null -> Unit
            else -> renderer.cachedPresentation?.addListener(inlay.listener ?: return)
          }

          when (val renderer = inlay.renderer as? BlockInlayRenderer) {
            null -> Unit
            else -> renderer.cachedPresentation?.addListener(inlay.listener ?: return)
          }

          when (val renderer = inlay.renderer as? PresentationRenderer) {
            null -> Unit
            else -> renderer.presentation?.addListener(inlay.listener ?: return)
          }
        }
      }

      override fun onUpdated(inlay: Inlay<*>) {
        // Accepted presentation inlays are skipped because their changes arrive through the
        // presentation listener. Declarative renderers are skipped because their changes arrive
        // through the DeclarativeInlayUpdateListener subscription. Anything else is resent as if
        // newly added.
        if (BackendInlayWithPresentationModelCreator.isPresentationInlayAccepted(inlay, session) || inlay.renderer is DeclarativeInlayRendererBase<*>) return
        onAdded(inlay)
      }

      override fun onRemoved(inlay: Inlay<*>) {
        attachedListeners.remove(inlay)
        val rangeMarker = inlay as RangeMarkerEx
        if (inlayModel.isInBatchMode) {
          // Dropping the pending add means an inlay added and then removed within one batch is
          // only sent as a removal.
          toAddOrUpdate.remove(rangeMarker)
          toRemove.add(rangeMarker)
        }
        else {
          removeRangeMarkers(SmartList(rangeMarker))
        }
      }

      override fun onBatchModeFinish(editor: Editor) {
        try {
          // Removals go first, so a marker removed and re-added within one batch ends up present.
          // The finally block clears both sets even if sending fails.
          removeRangeMarkers(toRemove)
          addOrUpdateRangeMarkers(toAddOrUpdate)
        }
        finally {
          toRemove.clear()
          toAddOrUpdate.clear()
        }
      }
    }

    // Sending the full range covers every existing inlay in chunks of 200; for example, 450 block
    // inlays go out as 200, 200 and 50.
    inlayModel.getBlockElementsInRange(0, Int.MAX_VALUE).map { it as RangeMarker }.chunked(200).forEach {
      addOrUpdateRangeMarkers(it)
    }
    inlayModel.getInlineElementsInRange(0, Int.MAX_VALUE).map { it as RangeMarker }.chunked(200).forEach {
      addOrUpdateRangeMarkers(it)
    }
    inlayModel.getAfterLineEndElementsInRange(0, Int.MAX_VALUE).map { it as RangeMarker }.chunked(200).forEach {
      addOrUpdateRangeMarkers(it)
    }

    // Each registration uses its own nested disposable, so the model listener, presentation
    // cleanup and message-bus connection all end with the lifetime.
    inlayModel.addListener(inlayListener, lifetime.createNestedDisposable())
    Disposer.register(lifetime.createNestedDisposable()) {
      for ((inlay, listener) in attachedListeners) {
        (inlay.renderer as? InlineInlayRenderer)?.cachedPresentation?.removeListener(listener)
        (inlay.renderer as? BlockInlayRenderer)?.cachedPresentation?.removeListener(listener)
        (inlay.renderer as? PresentationRenderer)?.presentation?.removeListener(listener)
        // The user-data listener is cleared only if it is still the one this binding attached.
        if (inlay.listener === listener) inlay.listener = null
      }
      attachedListeners.clear()
    }

    project?.messageBus?.connect(lifetime.createNestedDisposable())?.subscribe(DeclarativeInlayUpdateListener.TOPIC, object : DeclarativeInlayUpdateListener {
      override fun afterModelUpdate(inlay: Inlay<out DeclarativeInlayRendererBase<*>>, oldModel: MutableList<InlayData>, newModel: MutableList<InlayData>) {
        if (inlay.editor != editor) return
        // Inlays from other editors are ignored, and a declarative inlay is resent only when
        // needsFrontendUpdate returns true for its old and new models.
        if (!needsFrontendUpdate(oldModel, newModel)) return
        val ex = inlay as RangeMarkerEx
        if (inlayModel.isInBatchMode) {
          toAddOrUpdate.add(ex)
        }
        else {
          addOrUpdateRangeMarkers(listOf(ex))
        }
      }
    })
  }
}
