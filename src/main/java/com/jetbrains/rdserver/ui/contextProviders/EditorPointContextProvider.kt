/*
 * Builds a popup position context for points inside an editor component. The context refers to the
 * editor by its per-session text control id. Depending on the kind of point, it anchors the popup
 * to a logical line and column or leaves the placement to the editor context alone.
 */
package com.jetbrains.rdserver.ui.contextProviders

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rdserver.actions.ClientRelativePoint
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider

import java.awt.Dimension

class EditorPointContextProvider : BeBackendContextProvider {
  override fun tryGetContext(session: ClientAppSession,
                           point: RelativePoint,
                           desiredSize: Dimension?,
                           relativePosition: BePosition
  ): BePopupPositionContext? {
    val component = point.originalComponent
    // Only editor components are handled; any other component yields null.
    if (component !is EditorComponentImpl) {
      return null
    }
    val editor = component.editor
    // Without a text control id for this session, the client cannot find the editor, so no context
    // is returned.
    val editorId = BackendEditorHost.textControlIdForSession(editor, session) ?: return null
    // originalPoint is in the editor component's coordinates. The resulting logical position is
    // used only by the anchor branch.
    val logicalPosition = editor.xyToLogicalPosition(point.originalPoint)
    // A ClientRelativePoint gets a plain editor context with no anchor. Every other RelativePoint
    // is pinned to the logical position computed above.
    return if (point is ClientRelativePoint) {
      BePopupPositionEditorContext(editorId, relativePosition)
    } else {
      // leansForward is passed along so that an anchor placed between two characters keeps the
      // side of the caret it was on.
      BePopupPositionEditorAnchorContext(BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward),
                                         editorId, relativePosition)
    }
  }
}
