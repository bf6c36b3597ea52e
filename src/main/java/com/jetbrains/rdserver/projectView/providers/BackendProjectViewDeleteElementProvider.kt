/*
 * Enables delete only when the data context holds PSI elements that the platform's DeleteHandler
 * allows to be deleted, and then hands the whole array to DeleteHandler.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider
import com.intellij.ide.util.DeleteHandler
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys

/**
 * Deletes the elements selected in a client's project view.
 */
object BackendProjectViewDeleteElementProvider : DeleteProvider {
  override fun canDeleteElement(dataContext: DataContext): Boolean {
    val elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext) ?: return false
    return DeleteHandler.shouldEnableDeleteAction(elements)
  }

  override fun deleteElement(dataContext: DataContext) {
    val elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext) ?: return
    // The first element gives the project for the whole array; an empty array has none, so nothing
    // is deleted.
    val project = elements.firstOrNull()?.project ?: return
    DeleteHandler.deletePsiElement(elements, project)
  }
}
