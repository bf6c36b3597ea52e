/*
 * Connects frontend gutter clicks and tooltip requests to backend active gutter renderers. consume
 * finds the action and tooltip models in the extensions list by key. It subscribes to clicks and
 * installs a tooltip handler, and both resolve an id to a range highlighter's
 * ActiveGutterRenderer. A click sets a popup context on the editor and replays itself as a
 * synthetic left-button mouse event at the renderer's gutter area.
 */
package com.jetbrains.rdserver.daemon.highlighters.lineMarkers

import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.ActiveGutterRenderer
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.util.Key
import com.jetbrains.ide.model.popups.RdGutterMarkPopupWindowContext
import com.jetbrains.rd.ide.model.LineMarkerActionModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler
import com.jetbrains.rdserver.ui.popup.getPopupContextKey
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

class BackendLineMarkerMarkupModelExtensionHandler : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // The subscription lasts for lifetime. The handler stops without acting if the id does not
    // resolve, the renderer is not active, or no current client editor shows the document.
    getLineMarkerActionsModel(extensions).click.advise(lifetime) { event ->
      val rangeMarker = contributor.getRangeMarker(event.id) as? RangeHighlighterEx ?: return@advise
      val activeGutterRenderer = rangeMarker.lineMarkerRenderer as? ActiveGutterRenderer ?: return@advise
      val editor = ClientEditorManager.getCurrentInstance().editors(contributor.document, contributor.project).firstOrNull() ?: return@advise
      // This is set before doAction, so a popup opened by the action can see the marker's start
      // offset under the popup context key.
      editor.component.putClientProperty(getPopupContextKey(), RdGutterMarkPopupWindowContext(rangeMarker.startOffset))

      val rendererEx = activeGutterRenderer as? LineMarkerRendererEx
      // Renderers that are not LineMarkerRendererEx are treated as RIGHT.
      val position = rendererEx?.position ?: LineMarkerRendererEx.Position.RIGHT
      val gutter = editor.gutter
      val event = createMouseEvent(position, gutter as? EditorGutterComponentEx)
      // canDoAction lets the renderer refuse a click at the synthesized position.
      if (activeGutterRenderer.canDoAction(editor, event)) {
        activeGutterRenderer.doAction(editor, event)
      }
    }

    // An unknown id or a non-active renderer answers with StringTooltipModel(null) instead of
    // failing.
    getLineMarkerTooltipProviderModel(extensions).getTooltip.set { id ->
      val rangeMarker = contributor.getRangeMarker(id) as? RangeHighlighterEx ?: return@set StringTooltipModel(null)
      val activeGutterRenderer = rangeMarker.lineMarkerRenderer as? ActiveGutterRenderer ?: return@set StringTooltipModel(null)
      StringTooltipModel(activeGutterRenderer.tooltipText)
    }
  }

  private fun createMouseEvent(position: LineMarkerRendererEx.Position, gutter: EditorGutterComponentEx?): MouseEvent {
    // For the left position we target the line marker area, for the right one the free painters area;
    // custom renderers get the left edge of the gutter.
    val leftGutterOffset =
      when (position) {
        LineMarkerRendererEx.Position.LEFT -> (gutter?.lineMarkerAreaOffset ?: 0) + 1 // one pixel inside the area
        LineMarkerRendererEx.Position.RIGHT -> (gutter?.lineMarkerFreePaintersAreaOffset ?: 0) + 1
        LineMarkerRendererEx.Position.CUSTOM -> 0
      }

    // The event is a single click at y = 0 and is not a popup trigger. For example, a RIGHT marker
    // whose free painters area starts at offset 20 gets x = 21.
    return MouseEvent(gutter, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, leftGutterOffset, 0, 1, false, MouseEvent.BUTTON1)
  }

  /**
   * Returns the first extension whose key string equals key.toString(). The cast to T is
   * unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> getExtension(extensions: List<MarkupModelExtension>, key: Key<T>): T = extensions.firstOrNull { it.key == key.toString() } as T

  private fun getLineMarkerTooltipProviderModel(extensions: List<MarkupModelExtension>): TooltipProviderModel = getExtension(extensions, LINE_MARKER_TOOLTIPS_KEY)

  private fun getLineMarkerActionsModel(extensions: List<MarkupModelExtension>): LineMarkerActionModel = getExtension(extensions, LINE_MARKER_ACTIONS_KEY)

  companion object {
    // These keys are matched by their toString() against MarkupModelExtension.key in getExtension.
    val LINE_MARKER_TOOLTIPS_KEY: Key<TooltipProviderModel> = Key<TooltipProviderModel>("LINE_MARKER_TOOLTIPS_KEY")
    val LINE_MARKER_ACTIONS_KEY: Key<LineMarkerActionModel> = Key<LineMarkerActionModel>("LINE_MARKER_ACTIONS_KEY")
  }
}
