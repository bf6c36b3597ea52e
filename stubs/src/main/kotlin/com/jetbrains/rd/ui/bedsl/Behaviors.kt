// Stand-in for the protocol library's UI DSL: what the client reports about a control (shortcuts, double clicks, context menus) and the actions of its component.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.util.Pair
import com.jetbrains.ide.model.uiautomation.BeBehavior
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeContextAction
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDoubleClickBehavior
import com.jetbrains.ide.model.uiautomation.BePopupMenuBehavior
import com.jetbrains.ide.model.uiautomation.BeShortcutBehavior
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ui.bedsl.dsl.beInit
import com.jetbrains.rd.ui.util.getContextActionShortcut
import com.jetbrains.rd.ui.util.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.KeyStroke

/** The control wrapped to carry behaviours; a wrapper gets more behaviours instead of another wrapper. */
private fun <B : BeBehavior> BeControl.withBehavior(lifetime: Lifetime, behavior: B, handler: B.() -> Unit): BeBehaviorControl =
  (this as? BeBehaviorControl ?: BeBehaviorControl(this).apply { beInit(this@withBehavior) }).apply {
    behaviors.add(behavior)
    behavior.invoked.advise(lifetime) { behavior.handler() }
    lifetime.onTermination { behaviors.remove(behavior) }
  }

/** Runs [action] when the client presses one of the shortcuts on the control; [consume] keeps the key from the control itself. */
fun BeControl.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): BeControl =
  withBehavior(lifetime, BeShortcutBehavior(shortcut.getContextActionShortcut(), consume)) { action() }

/** Each listener hears its key stroke pressed on the control, as an action of [source]. */
fun BeControl.withKeyboardActions(lifetime: Lifetime, actions: List<Pair<ActionListener, KeyStroke>>, source: JComponent): BeControl =
  actions.fold(this) { control, action ->
    control.withBehavior(lifetime, BeShortcutBehavior(listOf(KeyboardShortcutModel(action.second.toModel(), null)), true)) {
      action.first.actionPerformed(ActionEvent(source, ActionEvent.ACTION_PERFORMED, null))
    }
  }

fun BeControl.withDoubleClick(lifetime: Lifetime, consume: Boolean, action: () -> Unit): BeControl =
  withBehavior(lifetime, BeDoubleClickBehavior(consume)) { action() }

/** The actions registered on [component] (with their shortcuts) offered on the control, for the current client. */
fun BeControl.withActionsFromComponent(lifetime: Lifetime, component: JComponent): BeControl {
  val session = ClientSessionsManager.getAppSession() ?: return this
  val actions = ActionUtil.getActions(component).mapNotNull { action ->
    toBeModel(action, lifetime, session)?.let { BeContextAction(it, action.shortcutSet.getContextActionShortcut()) }
  }
  if (actions.isEmpty()) return this
  return BeContextActionBehavior(this).apply {
    beInit(this@withActionsFromComponent)
    this.actions.addAll(actions)
  }
}

/**
 * When the client asks for a context menu at a point of the control, [handler] gets the point and what shows the
 * component's own menu there: a popup-trigger click that the component's popup handler hears.
 */
fun BeControl.withPopupHandler(lifetime: Lifetime, component: JComponent, handler: (x: Int, y: Int, show: () -> Unit) -> Unit): BeControl {
  val behavior = BePopupMenuBehavior()
  behavior.requested.advise(lifetime) { point ->
    handler(point.x, point.y) {
      component.dispatchEvent(MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, point.x, point.y, 1, true, MouseEvent.BUTTON3))
    }
  }
  return withBehavior(lifetime, behavior) {}
}
