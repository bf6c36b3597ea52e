// Stand-in for the IDE platform: finds a quick fix offered at an offset by its text.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

fun findIntention(editor: Editor, psiFile: PsiFile, offset: Int, actionText: String): IntentionAction? =
  ShowIntentionsPass.getAvailableFixes(editor, psiFile, -1, offset).firstOrNull { it.action.text == actionText }?.action
