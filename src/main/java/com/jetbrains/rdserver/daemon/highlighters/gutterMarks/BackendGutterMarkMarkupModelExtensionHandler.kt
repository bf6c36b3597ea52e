/*
 * Serves gutter mark tooltips and drag-and-drop for one markup model, finding highlighters by
 * protocol id through the contributor. Each tooltip request returns an RdTask at once, while the
 * text is computed in a background non-blocking read action and set on the UI thread. Copy and
 * remove signals are advised for the handler lifetime and forwarded to the renderer's draggable
 * object.
 */
package com.jetbrains.rdserver.daemon.highlighters.gutterMarks

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.NonBlockingReadAction
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.editor.markup.getGutterMarkDnDModel
import com.jetbrains.rd.ide.editor.markup.getGutterMarkTooltipProviderModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler
import com.jetbrains.rdserver.vfs.fromModel

class BackendGutterMarkMarkupModelExtensionHandler : BackendProtocolMarkupModelExtensionHandler {

  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {

    val tooltipProviderModel = getGutterMarkTooltipProviderModel(contributor.protocolMarkupModel)
    tooltipProviderModel.getTooltip.set { lt, l ->
      val highlighter = contributor.getRangeMarker(l) as? RangeHighlighterEx
      // An id that does not resolve to a highlighter with a gutter renderer gets an already
      // completed task with null text.
      val renderer = highlighter?.gutterIconRenderer ?: return@set RdTask.fromResult(StringTooltipModel(null))
      val result = RdTask<StringTooltipModel>()

      // The tooltip text is computed in a background read action, expiring together with the request lifetime
      val tooltipReadAction: NonBlockingReadAction<StringTooltipModel> = ReadAction.nonBlocking<StringTooltipModel>({ StringTooltipModel(renderer.tooltipText) })
      // With a project, the read waits for committed documents; without one the plain read action
      // is used.
      var nbra : NonBlockingReadAction<StringTooltipModel> = contributor.project?.let { tooltipReadAction.withDocumentsCommitted(it) } ?: tooltipReadAction
      // The disposable is nested in the request lifetime, so ending the request expires the
      // computation and the result is then never set from here.
      nbra.expireWith(lt.createNestedDisposable()).finishOnUiThread(ModalityState.defaultModalityState()) { result.set(it) }.submit(AppExecutorUtil.getAppExecutorService())
      result
    }
    val dndModel = getGutterMarkDnDModel(contributor.protocolMarkupModel)
    // Destructures id, target line, optional file id and action id; a null file id passes a null
    // file to copy, and a missing highlighter, renderer or draggable object makes the signal a
    // no-op.
    dndModel.copy.advise(lifetime) { (id, line, fileId, actionId) ->
      val file = fileId?.let { fromModel(it, contributor.appSession) }
      (contributor.getRangeMarker(id) as? RangeHighlighterEx)?.gutterIconRenderer?.draggableObject?.copy(line, file, actionId)
    }
    dndModel.remove.advise(lifetime) {
      (contributor.getRangeMarker(it) as? RangeHighlighterEx)?.gutterIconRenderer?.draggableObject?.remove()
    }
  }
}
