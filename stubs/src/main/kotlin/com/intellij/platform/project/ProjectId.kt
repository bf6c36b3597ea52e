// Stand-in for the IDE platform: a project's id for transfer between processes.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

data class ProjectId(val value: String) {
  fun serializeToString(): String = value
}

fun Project.projectId(): ProjectId = ProjectId(locationHash)
