/*
 * Routes clicks on declarative inlay hints from the client back into the backend's inlay action
 * service. For an editor contributor with a model under KEY, each sendEvent looks up the range
 * marker by id and requires an Inlay drawn by a DeclarativeInlayRendererBase. It picks the entry
 * at hintIndex from the renderer's inlay data and builds a synthetic editor mouse event at the
 * inlay's offset. An action-invoked event resolves the clicked node's payload to InlayActionData
 * and runs its handler, while an open-menu event shows the hint's menu at the client point. Events
 * that fail any check are dropped.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.impl.ActionWithContent
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayActionService
import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRendererBase
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.DeclarativeHintActionInvokedEvent
import com.jetbrains.rd.ide.model.DeclarativeHintOpenMenuEvent
import com.jetbrains.rd.ide.model.DeclarativeInlayHintEventsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.ClientMouseEvent
import com.jetbrains.rdserver.actions.ClientRelativePoint
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler
import java.awt.event.MouseEvent

/**
 * File-level key under which the contributor stores the declarative hint events model; it is a
 * different object from the completion handler's KEY, which lives in that class's companion.
 */
internal val KEY: Key<DeclarativeInlayHintEventsModel> = Key.create("DECLARATIVE_INLAY_EVENTS_MODEL_EXTENSION_KEY")

class BackendDeclarativeInlayHintEventsModelExtensionHandler : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    if (contributor !is BackendEditorMarkupModelContributor) return
    val model = contributor.getExtension(KEY) ?: return

    // Advised for the given lifetime, so events stop being handled once it ends.
    model.sendEvent.advise(lifetime) { event ->
      val inlay = contributor.getRangeMarker(event.rangeMarkerId)
      // A missing marker, or one that is not an Inlay, is ignored without logging.
      if (inlay !is Inlay<*>) return@advise
      val renderer = inlay.renderer
      if (renderer !is DeclarativeInlayRendererBase<*>) return@advise

      // The client's hintIndex indexes into the list returned by toInlayData(false).
      val inlayData = renderer.toInlayData(false)
      // An index outside the list, for example 3 when the list has size 2 (indices 0..1), is
      // logged as a warning and the event is dropped.
      if (event.hintIndex !in inlayData.indices) {
        LOG.warn("${event.hintIndex} out of bounds ${inlayData.indices}")
        return@advise
      }
      val curInlayData = inlayData[event.hintIndex]

      // The logical position is computed once and reused to derive the visual position, so both
      // describe the inlay's offset.
      val logicalPos = inlay.editor.offsetToLogicalPosition(inlay.offset)
      // A MOUSE_CLICKED event stamped with the current time and carrying the client's modifiers,
      // x, y and button; it is reported in the editing area at the inlay's offset, not over text,
      // with the inlay attached.
      val fakeEvent = EditorMouseEvent(
        inlay.editor,
        ClientMouseEvent(
          inlay.editor.component,
          MouseEvent.MOUSE_CLICKED,
          System.currentTimeMillis(),
          event.mouseEvent.modifiers,
          event.mouseEvent.x,
          event.mouseEvent.y,
          1,
          false,
          event.mouseEvent.button,
          inlay.editor.contentComponent.visibleRect,
        ),
        EditorMouseEventArea.EDITING_AREA,
        inlay.offset,
        logicalPos,
        inlay.editor.logicalToVisualPosition(logicalPos),
        /*isOverText =*/false,
        null,
        inlay,
        null,
      )

      // Event types other than these two fall through without effect.
      when (event) {
        is DeclarativeHintActionInvokedEvent -> {
          // nodeIndex selects a node in the hint's tree. Only an ActionWithContent (unwrapped to
          // its actionData) or a bare InlayActionData leads to an action; any other payload drops
          // the event.
          val payload = curInlayData.tree.getDataPayload(event.nodeIndex)
          val actionData = when (payload) {
            is ActionWithContent -> payload.actionData
            is InlayActionData -> payload
            else -> return@advise
          }

          // A missing service is thrown as an error rather than ignored, and the message names the
          // classloader and the current client id.
          val inlayActionService = ApplicationManager.getApplication().getService(DeclarativeInlayActionService::class.java)
                                   ?: throw RuntimeException("Cannot find service ${DeclarativeInlayActionService::class.java.name} (classloader=${DeclarativeInlayActionService::class.java.classLoader}, client=${ClientId.currentOrNull})")
          inlayActionService.invokeActionHandler(actionData, fakeEvent)
        }
        is DeclarativeHintOpenMenuEvent -> {
          val inlayActionService = ApplicationManager.getApplication().getService(DeclarativeInlayActionService::class.java)
                                   ?: throw RuntimeException("Cannot find service ${DeclarativeInlayActionService::class.java.name} (classloader=${DeclarativeInlayActionService::class.java.classLoader}, client=${ClientId.currentOrNull})")
          // The menu is anchored at the client's x and y relative to the editor content component,
          // the same coordinates carried by the synthetic event.
          inlayActionService.invokeInlayMenu(curInlayData, fakeEvent, ClientRelativePoint(inlay.editor.contentComponent, event.mouseEvent.x, event.mouseEvent.y))
        }
      }
    }
  }

  companion object {
    /**
     * Used only for the warning about an out-of-range hintIndex.
     */
    private val LOG = thisLogger()
  }
}
