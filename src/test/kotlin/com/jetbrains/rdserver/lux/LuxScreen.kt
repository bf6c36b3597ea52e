package com.jetbrains.rdserver.lux

import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.ide.model.LxDrawStringCommand
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.ide.model.getLuxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/** The controller's client as it draws what the host shows on it through lux: each component by id, and the text drawn in it. */
class LuxScreen : AutoCloseable {
  private val lifetime = LifetimeDefinition()
  private val components = ConcurrentHashMap<Int, LxAbstractComponent>()
  private val texts = ConcurrentHashMap<LxAbstractComponent, MutableList<String>>()

  init {
    Controller.connection.act {
      it.getLuxModel().components.view(lifetime) { shown, id, component ->
        val drawn = CopyOnWriteArrayList<String>().also { texts[component] = it }
        components[id] = component
        component.graphics.drawOperations.advise(shown) { ops -> ops.mapNotNullTo(drawn) { (it.command as? LxDrawStringCommand)?.text } }
        shown.onTermination { components.remove(id, component) }
      }
    }
  }

  fun component(id: Int): LxAbstractComponent = waitFor("component $id on the client") { components[id] }

  fun find(what: String, predicate: (LxAbstractComponent) -> Boolean): LxAbstractComponent =
    waitFor("$what on the client") { components.values.firstOrNull(predicate) }

  /** The client shows [component], as it shows its view, and asks for its picture. */
  fun show(component: LxAbstractComponent) = Controller.connection.act {
    component.visible.set(true)
    component.requestRepaint.sync(Unit)
  }

  /** Waits until [texts] have been drawn in [component]. */
  fun drawn(component: LxAbstractComponent, vararg texts: String) =
    waitFor("${texts.toList()} drawn") { this.texts[component]?.takeIf { it.containsAll(texts.toList()) } }

  /** The client's window gets the focus. */
  fun focus(window: LxAbstractComponent) = Controller.connection.act { window.events.fire(LxWindowEvent(LxWindowEventType.GainedFocus, null)) }

  /** A click of the client in the middle of [target], a host component drawn in [window]. */
  fun click(window: LxAbstractComponent, target: Component) {
    val point = TestHost.onEdt { SwingUtilities.convertPoint(target, target.width / 2, target.height / 2, SwingUtilities.getWindowAncestor(target)) }
    val time = System.currentTimeMillis()
    Controller.connection.act {
      for (type in listOf(LxMouseEventType.Pressed, LxMouseEventType.Released, LxMouseEventType.Clicked)) {
        val buttons = if (type == LxMouseEventType.Pressed) InputEvent.BUTTON1_DOWN_MASK else 0
        window.events.fire(LxMouseEvent(type, point.x, point.y, buttons, time, MouseEvent.BUTTON1, 1))
      }
    }
  }

  fun type(window: LxAbstractComponent, text: String) = Controller.connection.act {
    for (c in text) window.events.fire(LxKeyEvent(LxKeyEventType.Typed, 0, System.currentTimeMillis(), 0, c, 0))
  }

  override fun close() {
    lifetime.terminate()
  }
}
