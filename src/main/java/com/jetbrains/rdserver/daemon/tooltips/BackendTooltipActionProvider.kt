/*
 * Turns a backend action id from a tooltip into an AnAction that runs the matching intention.
 * getAction parses the id, takes the editor and project from the event's data context, finds the
 * highlighter by tooltip id, then looks up the intention at the highlighter's start offset by its
 * action text; if any step finds nothing, no action is returned. The returned action invokes that
 * intention through ShowIntentionActionsHandler.
 */
package com.jetbrains.rdserver.daemon.tooltips

import com.intellij.codeInsight.daemon.impl.findIntention
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.TooltipActionId
import com.jetbrains.rdserver.daemon.getRangeMarker

class BackendTooltipActionProvider : ActionProvider {

  override fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction? {
    if (actionEvent == null) return null
    val tooltipActionId = TooltipActionId.from(backendActionId) ?: return null
    val editor = actionEvent.dataContext.getData(CommonDataKeys.EDITOR) ?: return null
    val project = actionEvent.dataContext.getData(CommonDataKeys.PROJECT) ?: return null

    val highlighter = getRangeMarker(editor, tooltipActionId.tooltipId) ?: return null
    // The intention is resolved once, when the action is created, so no action is offered if none
    // matches; the PSI lookup runs inside a write-intent read action.
    val intention = WriteIntentReadAction.compute<IntentionAction?, Throwable> {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@compute null
      findIntention(editor, psiFile, highlighter.startOffset, tooltipActionId.myActionText)
    } ?: return null

    return object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {
        // The PSI file is fetched again at invocation time; if the editor no longer has one, the
        // action does nothing.
        val file = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return
        ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, intention, tooltipActionId.myActionText)
      }
    }
  }
}
