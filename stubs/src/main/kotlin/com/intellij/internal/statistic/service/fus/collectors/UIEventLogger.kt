// Stand-in for the IDE platform: usage events of the UI; this host sends no usage statistics, so logging one does nothing.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.openapi.project.Project

object UIEventLogger {
  class ClassEvent internal constructor(val id: String) {
    fun log(project: Project?, clazz: Class<*>) {}
  }

  @JvmField
  val EditorAnnotationClicked: ClassEvent = ClassEvent("editor.annotation.clicked")
}
