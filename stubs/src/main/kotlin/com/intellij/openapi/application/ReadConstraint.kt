// Stand-in for the IDE platform: read actions that first bring about the conditions they need.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

/** A condition a read action needs; [prepare] brings it about before the action runs. */
fun interface ReadConstraint {
  fun prepare()

  companion object {
    fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint { PsiDocumentManager.getInstance(project).commitAllDocuments() }
  }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T {
  constraints.forEach { it.prepare() }
  return readAction(action)
}
