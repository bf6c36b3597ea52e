/*
 * Converts input events from a client session into AWT events and dispatches them through the IDE
 * event queue against a given host window. convertAndDispatchLxEvent first converts through
 * convertLxEvent, which resolves any window a window event refers to. It then runs a side effect
 * chosen by event type before dispatching: focused-window bookkeeping, mouse tracking and cursor
 * refresh, or selecting the previous character. When conversion yields null, nothing runs and
 * nothing is dispatched.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.impl.FocusManagerImpl
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rdserver.lux.awt.peer.LuxWindowPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import java.awt.AWTEvent
import java.awt.Window
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import javax.swing.text.JTextComponent
import sun.awt.AWTAccessor

internal object UnattendedHostEventHelper {
  private val logger = Logger.getInstance(UnattendedHostEventHelper::class.java)

  /**
   * Resolved through the getter on every access rather than stored in a field.
   */
  private val hostService: LuxHostService get() = LuxHostService.getInstance()

  /**
   * Returns the dispatched event, or null when conversion produced none; refEvent is used only
   * when converting mouse events.
   */
  fun convertAndDispatchLxEvent(session: ClientAppSession, lxEvent: LxEvent, target: Window, refEvent: MouseEvent? = null): AWTEvent? {
    val event: AWTEvent = convertLxEvent(session.clientId, lxEvent, target, refEvent) ?: return null
    logger.trace { "Received event $lxEvent, converted to $event" }
    when (event) {
      is WindowEvent -> {
        FocusManagerImpl.FOCUS_REQUESTS_LOG.debug { "Controller-sent event: $event" }
        // Unless the registry flag selects the older logic, the toolkit focus peer is set
        // directly: gained focus stores the event's window, lost focus clears it, and other window
        // event ids leave it unchanged.
        if (!Registry.`is`("lux.focus.old.logic")) {
          when (event.id) {
            WindowEvent.WINDOW_GAINED_FOCUS -> IdeToolkit.getInstance().keyboardFocusManagerPeer.setCurrentFocusedWindow(event.window)
            WindowEvent.WINDOW_LOST_FOCUS -> IdeToolkit.getInstance().keyboardFocusManagerPeer.setCurrentFocusedWindow(null)
          }
        }
      }
      is MouseEvent -> {
        IdeMouseInfoPeer.INSTANCE.processMouseEvent(event, target)
        // On exit the target's peer refreshes its cursor at once; the cast throws if the peer is
        // not a LuxWindowPeer.
        if (event.id == MouseEvent.MOUSE_EXITED) {
          (AWTAccessor.getComponentAccessor().getPeer(target) as LuxWindowPeer).updateCursorImmediately()
        }
      }
      else -> if (lxEvent is LxInputMethodEvent && lxEvent.selectPreviousCharacter) {
        // The selection is made before dispatch, so the input method event acts on text whose
        // preceding character is already selected.
        selectPreviousCharacter(event.source)
      }
    }
    IdeEventQueue.getInstance().dispatchEvent(event)
    return event
  }

  /**
   * Selects the one character before the caret, for example caret 5 gives range 4 to 5; at offset
   * 0, or for any other source, nothing changes.
   */
  private fun selectPreviousCharacter(editorComponent: Any?) {
    when (editorComponent) {
      is EditorComponentImpl -> {
        val editor: EditorImpl = editorComponent.editor
        val offset = editor.caretModel.offset
        if (offset > 0) editor.selectionModel.setSelection(offset - 1, offset)
      }
      is JTextComponent -> {
        val offset = editorComponent.caret.dot
        if (offset > 0) editorComponent.select(offset - 1, offset)
      }
      else -> Unit
    }
  }

  /**
   * Each event kind goes to its own fromLx overload. For window events the lambda maps frame and
   * non-Lux refs to the last focused IDE window, popup refs to the controller session's popup
   * (logging a warning when the popup or session is missing), and Lux refs to the host service
   * window by id. A null ref gives null, and unknown refs or event kinds throw.
   */
  private fun convertLxEvent(clientId: ClientId, e: LxEvent, target: Window, refEvent: MouseEvent?): AWTEvent? = when (e) {
    is LxKeyEvent -> fromLx(e, clientId, target)
    is LxMouseEventBase -> fromLx(e, clientId, target, false, refEvent)
    is LxInputMethodEvent -> fromLx(e, clientId, target)
    is LxWindowEvent -> fromLx(e, clientId, target) { windowRef: LxWindowRef? ->
      when (windowRef) {
        is LxIdeFrameRef, is LxNonLuxWindowRef -> IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
        is LxPopupWindowRef -> com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull(application)
                                 ?.let { BackendBeAbstractPopup.getPopupWindow(windowRef.id, it) }.also { windowOrNull ->
            if (windowOrNull == null) logger.warn("Popup with id ${windowRef.id} not found")
          }
        is LxLuxWindowRef -> hostService.getWindow(windowRef.id)
        null -> null
        else -> error("Unknown window ref: $windowRef")
      }
    }
    else -> error("Unknown event $e")
  }
}
