package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoControllerProvider
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.rdserver.editors.parameterInfoModel

/**
 * Parameter info in an editor that a client shows is kept in that editor's ParameterInfoModel by a
 * [BackendParameterInfoController]; other editors are left to the other providers.
 */
class BackendParameterInfoControllerProvider : ParameterInfoControllerProvider {
  override fun create(project: Project,
                      editor: Editor,
                      lbraceOffset: Int,
                      descriptors: Array<Any>?,
                      highlighted: Any?,
                      parameterOwner: PsiElement?,
                      handler: ParameterInfoHandler<out PsiElement, *>,
                      showHint: Boolean,
                      requestFocus: Boolean): ParameterInfoControllerBase? {
    // An editor without a ParameterInfoModel is not one a client shows. Null lets another provider
    // make the controller.
    if (editor.parameterInfoModel == null) return null
    // Every argument is passed on unchanged.
    return BackendParameterInfoController(project, editor, lbraceOffset, descriptors, highlighted, parameterOwner, handler, showHint, requestFocus)
  }
}
