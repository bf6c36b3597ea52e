// Stand-in for the protocol library's IDE integration: the protocol ids of projects.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId

private val RD_PROJECT_ID = Key.create<RdProjectId>("rd.project.id")

/** Given to a project on first request, and kept for its life. */
fun Project.getOrCreateRdProjectId(): RdProjectId = synchronized(this) {
  getUserData(RD_PROJECT_ID) ?: RdProjectId(locationHash).also { putUserData(RD_PROJECT_ID, it) }
}

fun Project.getRdProjectId(): RdProjectId = getOrCreateRdProjectId()

val Project.rdProjectId: RdProjectId @JvmName("rdProjectIdOf") get() = getOrCreateRdProjectId()

fun RdProjectId.toProjectOrNull(): Project? =
  (ProjectManager.getInstance().openProjects + ProjectManager.getInstance().defaultProject).firstOrNull { it.getRdProjectId() == this }

fun RdProjectId.toProject(): Project = toProjectOrNull() ?: error("No open project with id $value")
