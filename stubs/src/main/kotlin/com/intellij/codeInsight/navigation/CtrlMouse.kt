// Stand-in for the IDE platform: what Ctrl+hover shows at an offset (the ranges to underline and a hint), asked of the registered providers.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class CtrlMouseData(val ranges: List<TextRange>, val hintText: String?)

/** Works out the Ctrl+hover data for a navigation action (go to declaration, type declaration, implementation). */
interface CtrlMouseDataProvider {
  fun getCtrlMouseData(actionId: String, editor: Editor, file: PsiFile, offset: Int): CtrlMouseData?

  companion object {
    val EP_NAME = ExtensionPointName<CtrlMouseDataProvider>("com.intellij.codeInsight.ctrlMouseDataProvider", CtrlMouseDataProvider::class.java)
  }
}

fun getCtrlMouseData(actionId: String, editor: Editor, file: PsiFile, offset: Int): CtrlMouseData? =
  CtrlMouseDataProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getCtrlMouseData(actionId, editor, file, offset) }
