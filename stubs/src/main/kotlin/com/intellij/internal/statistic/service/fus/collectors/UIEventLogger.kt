// Stand-in for the IDE platform: usage events of the UI; the host keeps the last ones in memory, as it sends no usage statistics.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentLinkedDeque

object UIEventLogger {
  /** An event about a class, such as the provider of a clicked annotation. */
  class ClassEvent internal constructor(val id: String) {
    fun log(project: Project?, clazz: Class<*>) {
      logged.addLast("$id ${clazz.name}")
      if (logged.size > 100) logged.pollFirst()
    }
  }

  private val logged = ConcurrentLinkedDeque<String>()

  @JvmField
  val EditorAnnotationClicked: ClassEvent = ClassEvent("editor.annotation.clicked")
}
