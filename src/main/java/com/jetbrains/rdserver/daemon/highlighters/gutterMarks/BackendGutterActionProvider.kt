/*
 * Turns an action id sent from the client into a backend action for a gutter icon, and maps such
 * actions back to ids. getAction parses the id into a click kind and renderer id, finds that range
 * marker in the event's editor and takes its gutter renderer. It returns the renderer's matching
 * click action, or for the popup kind wraps the renderer's popup actions in a group stamped with
 * the original id. getId reads that stamp back. Any missing piece along the way yields null.
 */
package com.jetbrains.rdserver.daemon.highlighters.gutterMarks

import com.intellij.codeInsight.daemon.NavigateAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorMousePopupActionGroup
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.GutterActionKind
import com.jetbrains.rd.actions.parseGutterIconRendererActionId
import com.jetbrains.rdserver.daemon.getRangeMarker

import java.awt.event.MouseEvent

class BackendGutterActionProvider : ActionProvider {

  override fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction? {
    actionEvent ?: return null
    // Ids that do not parse as gutter renderer ids return null here.
    val (kind, rendererId) = parseGutterIconRendererActionId(backendActionId) ?: return null
    val editor = actionEvent.dataContext.getData(CommonDataKeys.EDITOR) ?: return null
    val markerModel = getRangeMarker(editor, rendererId)
    markerModel ?: return null
    val renderer: GutterIconRenderer? = when (markerModel) {
      is RangeHighlighterEx -> markerModel.gutterIconRenderer
      is CustomFoldRegion -> markerModel.gutterIconRenderer
      else -> null
    }
    renderer ?: return null
    val clickAction = when (kind) {
      GutterActionKind.LEFT_CLICK -> renderer.clickAction
      GutterActionKind.MIDDLE_CLICK -> renderer.middleButtonClickAction
      GutterActionKind.RIGHT_CLICK -> renderer.rightButtonClickAction
      else -> null

    }
    // The popup branch is reached only when the kind has no click action; a click kind whose
    // action is null falls through to the final null.
    if (clickAction != null) return clickAction

    if (kind == GutterActionKind.POPUP_GROUP) {
      // Without a real mouse event, a synthetic release on the gutter is built: time 0, no
      // modifiers, position (0, 0), click count 1, not a popup trigger.
      val mouseEvent = (actionEvent.inputEvent as? MouseEvent) ?:
      MouseEvent(editor.gutter as? EditorGutterComponentEx, MouseEvent.MOUSE_RELEASED, 0,
                 0, 0, 0, 1,
                 false)
      val actions = renderer.popupMenuActions ?: return null
      // Positions are zero because no real click location exists; the renderer is passed so getId
      // can later see a gutter renderer on the event.
      val actionGroup = EditorMousePopupActionGroup(actions,
                                                    EditorMouseEvent(editor,
                                                                     mouseEvent,
                                                                     EditorMouseEventArea.LINE_MARKERS_AREA,
                                                                     0,
                                                                     LogicalPosition(0, 0),
                                                                     VisualPosition(0, 0),
                                                                     true,
                                                                     null,
                                                                     null,
                                                                     renderer))
      // Stores the client's id so getId returns exactly the string this group was resolved from.
      actionGroup.templatePresentation.putClientProperty(OriginalIdKey, backendActionId)
      return actionGroup
    }

    return null
  }

  override fun getId(action: AnAction): String? = when {
    action is NavigateAction -> action.originalActionId
    // Popup groups whose event carries no gutter renderer get no id.
    action is EditorMousePopupActionGroup ->
      if (action.event.gutterIconRenderer != null) action.templatePresentation.getClientProperty(OriginalIdKey) as String?
      else null
    else -> null
  }
}
