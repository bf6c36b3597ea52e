// Stand-in for the protocol library's IDE integration: the client's lux input as AWT events, and reaching into AWT and Swing internals.
@file:Suppress("UNUSED_PARAMETER")

package com.jetbrains.rd.platform.codeWithMe.lux.util

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxMouseWheelEvent
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.ide.model.LxWindowRef
import java.awt.Component
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.InputMethodEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowEvent
import java.awt.font.TextHitInfo
import java.lang.reflect.Field
import java.text.AttributedString

/** Where keys and typed text go: the window's focused component, else the window. */
private fun Window.keyTarget(): Component = mostRecentFocusOwner ?: this

/** The key event of the client [clientId], sent to the focused component of [target]. */
fun fromLx(e: LxKeyEvent, clientId: ClientId, target: Window): KeyEvent = when (e.type) {
  LxKeyEventType.Typed -> KeyEvent(target.keyTarget(), KeyEvent.KEY_TYPED, e.time, e.modifiers, KeyEvent.VK_UNDEFINED, e.keyChar, KeyEvent.KEY_LOCATION_UNKNOWN)
  LxKeyEventType.Pressed -> KeyEvent(target.keyTarget(), KeyEvent.KEY_PRESSED, e.time, e.modifiers, e.keyCode, e.keyChar, e.keyLocation)
  LxKeyEventType.Released -> KeyEvent(target.keyTarget(), KeyEvent.KEY_RELEASED, e.time, e.modifiers, e.keyCode, e.keyChar, e.keyLocation)
}

private val BUTTONS_DOWN = InputEvent.BUTTON1_DOWN_MASK or InputEvent.BUTTON2_DOWN_MASK or InputEvent.BUTTON3_DOWN_MASK

/**
 * The mouse event on [target]'s coordinates. A drag that follows the press [refEvent] keeps the buttons that press held
 * down, as AWT reports drags.
 */
fun fromLx(e: LxMouseEventBase, clientId: ClientId, target: Window, popupTrigger: Boolean, refEvent: MouseEvent?): MouseEvent {
  val modifiers = e.modifiers or (refEvent?.modifiersEx?.and(BUTTONS_DOWN) ?: 0)
  return when (e) {
    is LxMouseWheelEvent -> MouseWheelEvent(target, MouseEvent.MOUSE_WHEEL, e.time, modifiers, e.x, e.y, target.x + e.x, target.y + e.y, 0, false,
                                            MouseWheelEvent.WHEEL_UNIT_SCROLL,
                                            e.scrollAmount, e.preciseWheelRotation.toInt(), e.preciseWheelRotation)
    is LxMouseEvent -> {
      val id = when (e.type) {
        LxMouseEventType.Pressed -> MouseEvent.MOUSE_PRESSED
        LxMouseEventType.Released -> MouseEvent.MOUSE_RELEASED
        LxMouseEventType.Clicked -> MouseEvent.MOUSE_CLICKED
        LxMouseEventType.Moved -> MouseEvent.MOUSE_MOVED
        LxMouseEventType.Dragged -> MouseEvent.MOUSE_DRAGGED
        LxMouseEventType.Entered -> MouseEvent.MOUSE_ENTERED
        LxMouseEventType.Exited -> MouseEvent.MOUSE_EXITED
      }
      MouseEvent(target, id, e.time, modifiers, e.x, e.y, e.clickCount, popupTrigger, e.button)
    }
    else -> error("Unknown mouse event $e")
  }
}

/** The text the client's input method composes, for the focused component of [target]. */
fun fromLx(e: LxInputMethodEvent, clientId: ClientId, target: Window): InputMethodEvent {
  val text = if (e.text.isEmpty()) null else AttributedString(e.text).iterator
  return InputMethodEvent(target.keyTarget(), InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, text, e.committedCharacterCount,
                          e.caretPosition?.let { TextHitInfo.leading(it) }, null)
}

/** The window event of [target]; [window] finds the window that the client names as the other one (focus from or to). */
fun fromLx(e: LxWindowEvent, clientId: ClientId, target: Window, window: (LxWindowRef?) -> Window?): WindowEvent {
  val id = when (e.type) {
    LxWindowEventType.Activated -> WindowEvent.WINDOW_ACTIVATED
    LxWindowEventType.Deactivated -> WindowEvent.WINDOW_DEACTIVATED
    LxWindowEventType.GainedFocus -> WindowEvent.WINDOW_GAINED_FOCUS
    LxWindowEventType.LostFocus -> WindowEvent.WINDOW_LOST_FOCUS
    LxWindowEventType.Closing -> WindowEvent.WINDOW_CLOSING
  }
  return WindowEvent(target, id, window(e.opposite))
}

private fun Class<*>.findField(name: String): Field =
  generateSequence(this) { it.superclass }.firstNotNullOfOrNull { type -> type.declaredFields.firstOrNull { it.name == name } }
    ?.apply { isAccessible = true } ?: throw NoSuchFieldException("${this.name}.$name")

/** The native peer of the component (an AWT peer), or null while it has none. */
fun getPeer(component: Component): Any? = Component::class.java.findField("peer").get(component)

/** Sets the field [name] of this object (declared in its class or a superclass), private or not. */
fun Any.setField(name: String, value: Any?) = javaClass.findField(name).set(this, value)
