// Stand-in for the protocol library's UI DSL: buttons, links and action buttons whose clicks come from the client.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BePredefinedBehaviorButton
import com.jetbrains.ide.model.uiautomation.BeUserAction
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.bedsl.dsl.beInit
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Desktop
import java.net.URI

private fun userAction(lifetime: Lifetime, onClick: () -> Unit): BeUserAction = BeUserAction().apply { click.advise(lifetime) { onClick() } }

fun button(content: BeAbstractText, lifetime: Lifetime, style: BeButtonStyle, onClick: () -> Unit): BeButton =
  BeButton(userAction(lifetime, onClick), content, style)

/** An icon button with a tooltip. */
fun button(icon: IconModel?, lifetime: Lifetime, tooltip: String, onClick: () -> Unit): BeButton =
  BeButton(userAction(lifetime, onClick), label(icon = icon), BeButtonStyle.ICON).apply { this.tooltip.set(tooltip) }

/** A button the client's dialog treats specially (help, the default button). */
fun predefinedBehaviorButton(content: BeAbstractText, lifetime: Lifetime, behavior: BeCommonBehavior, style: BeButtonStyle, controlId: String? = null,
                             onClick: () -> Unit): BePredefinedBehaviorButton =
  BePredefinedBehaviorButton(content, behavior, style).apply {
    beInit(controlId = controlId)
    action.click.advise(lifetime) { onClick() }
  }

/** A link that opens [url] in the browser when the client clicks it. */
fun link(text: String, lifetime: Lifetime, url: String): BeLink =
  BeLink(label(), text, label(), userAction(lifetime) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
    else logger<BeLink>().warn("Cannot open $url: no browser")
  }, false, true)

/** The action as a button of the host's action; a label with its text when the action has no model. */
fun AnAction.actionButton(lifetime: Lifetime, session: ClientAppSession): BeControl =
  toBeModel(lifetime, session)?.let { BeBackendIdeAction(it).apply { beInit() } } ?: label(templatePresentation.text ?: "")
