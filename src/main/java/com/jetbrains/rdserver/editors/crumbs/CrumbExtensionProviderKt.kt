/*
 * Converts platform crumbs into protocol crumb models. Each model carries the crumb's text,
 * tooltip and icon, the highlight range of a navigatable crumb, its context actions, and a
 * navigate handler.
 */
@file:JvmName("CrumbExtensionProviderKt")

package com.jetbrains.rdserver.editors.crumbs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.ui.components.breadcrumbs.Crumb
import com.intellij.xml.breadcrumbs.NavigatableCrumb
import com.jetbrains.rd.ide.model.CrumbAction
import com.jetbrains.rd.ide.model.CrumbModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.toProtocolModel
import com.jetbrains.rdserver.toRdTextRange
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JLabel

/**
 * Context actions are exported only when the session's client has full access; otherwise every
 * model gets an empty action list.
 */
internal fun Iterable<Crumb>.toModel(editor: Editor, session: ClientAppSession): List<CrumbModel> {
  return map { crumb ->
    CrumbModel(crumb.text,
               crumb.tooltip,
               crumb.icon?.toProtocolModel(),
               if (crumb is NavigatableCrumb) crumb.highlightRange?.toRdTextRange() else null,
               if (ClientPermissionManager.getInstance(session).hasFullAccess()) crumb.contextActions.map { contextAction ->
                 val name = contextAction.getValue(Action.NAME) as String
                 // Each action takes its name from Action.NAME; the cast throws if that value is
                 // not a String.
                 CrumbAction(name).apply {
                   // When the client runs the action, it is performed with the client's command
                   // and modifiers.
                   actionExecute.set { event ->
                     contextAction.actionPerformed(ActionEvent(JLabel() /* stub*/, ActionEvent.ACTION_PERFORMED, event.command, event.modifiers))
                   }
                 }
               } else emptyList()
    ).apply {
      // Navigation acts only on a NavigatableCrumb; for other crumbs the request does nothing.
      navigate.set { withSelection ->
        (crumb as? NavigatableCrumb)?.navigate(editor, withSelection)
      }
    }
  }
}
