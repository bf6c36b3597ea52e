// Stand-in for the IDE platform: read actions that first bring about a condition, such as committed documents.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

class ReadConstraint private constructor(private val satisfy: () -> Unit) {
  companion object {
    fun withDocumentsCommitted(project: Project): ReadConstraint =
      ReadConstraint { PsiDocumentManager.getInstance(project).commitAllDocuments() }
  }

  internal fun bringAbout() = satisfy()
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T {
  constraints.forEach { it.bringAbout() }
  return readAction(action)
}
