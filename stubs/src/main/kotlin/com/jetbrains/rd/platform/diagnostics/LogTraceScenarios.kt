// Stand-in for the protocol library's IDE integration: named sets of log categories that can be traced together.
package com.jetbrains.rd.platform.diagnostics

import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger

/** Log categories that are traced together. */
open class LogTraceScenario(vararg categories: String) {
  val categories: MutableList<String> = CopyOnWriteArrayList(categories)

  fun extend(vararg more: String) {
    categories.addAll(more)
  }
}

object RdLogTraceScenarios {
  object ActionsAndPopups : LogTraceScenario("#com.jetbrains.rd.actions", "#com.jetbrains.rd.ui")
}

/** The categories the client asked to trace; they stay traced until the next request replaces them. */
class LogTraceScenariosRegistry {
  private val traced = ArrayList<Logger>()

  fun save(categories: List<String>) = synchronized(traced) {
    traced.forEach { it.level = null }
    traced.clear()
    categories.forEach { category -> traced.add(Logger.getLogger(category.substringAfter('#')).apply { level = Level.FINEST }) }
  }

  companion object {
    private val instance = LogTraceScenariosRegistry()

    fun getInstance(): LogTraceScenariosRegistry = instance
  }
}
