/*
 * Replays clicks reported by a client on inline debug inlays, on the backend. For each editor
 * contributor that has the mouse-tracking extension, consume subscribes to its sendMouseEvent
 * signal for the given lifetime. Each click event's id is resolved to an inlay with an
 * InlineDebugRendererBase renderer. A synthetic AWT click is then built at the x coordinate of the
 * clicked area and handed to that renderer's onClick. Events that resolve to nothing usable are
 * dropped without ending the subscription.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.jetbrains.rd.ide.model.DebugClickArea
import com.jetbrains.rd.ide.model.DebugMouseClickedEventModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.MouseTrackingInlayExtensionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler
import java.awt.event.MouseEvent

class BackendMouseTrackingInlayExtensionHandler : BackendProtocolMarkupModelExtensionHandler {

  companion object {
    /**
     * Key under which an editor contributor stores its MouseTrackingInlayExtensionModel;
     * getExtension returns null when none was registered.
     */
    val KEY: Key<MouseTrackingInlayExtensionModel> = Key.create("INLAY_MOUSE_EVENTS_MODEL_EXTENSION_KEY")
  }


  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // Only editor contributors can resolve ids to inlays in an editor, so other contributors get
    // no subscription.
    if (contributor !is BackendEditorMarkupModelContributor) return
    val inlayMouseEventsModel = contributor.getExtension(KEY) ?: return
    // The subscription ends with the lifetime, and only DebugMouseClickedEventModel is handled, so
    // any other event type falls through the when and is ignored.
    inlayMouseEventsModel.sendMouseEvent.advise(lifetime) event@{ mouseEvent ->
      when (mouseEvent) {
        is DebugMouseClickedEventModel -> {
          val id = mouseEvent.id
          val rangeMarker = contributor.getRangeMarker(id)
          // An id that maps to no marker, or to a marker that is not an Inlay, ends handling of
          // this one event only.
          val inlay = rangeMarker as? Inlay<*> ?: return@event
          val renderer = inlay.renderer as? InlineDebugRendererBase ?: return@event
          // imitate a click at the x coordinate of the clicked area
          val imitatedEvent = MouseEvent(
            inlay.editor.contentComponent,
            MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(),
            0,
            when (mouseEvent.clickArea!!) {
              // clickArea is asserted non-null, so a null area throws here; REMOVE_WATCH clicks at
              // the renderer's remove-control x and TEXT at its text start, with y 0, no modifiers
              // and click count 1.
              DebugClickArea.REMOVE_WATCH -> renderer.removeXCoordinate
              DebugClickArea.TEXT -> renderer.textStartXCoordinate
            },
            0, 1, false)
          // Wrapping the event as an EDITING_AREA editor event presents it to the renderer as an
          // ordinary click inside the editor text.
          renderer.onClick(inlay, EditorMouseEvent(inlay.editor, imitatedEvent, EditorMouseEventArea.EDITING_AREA))
        }
      }
    }
  }
}
