// Stand-in for the IDE platform: child coroutine scopes.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** A scope cancelled with this one, whose own failures do not cancel this one. */
fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(coroutineContext + context + SupervisorJob(coroutineContext[Job]) + CoroutineName(name))

/** A scope cancelled with this one; a supervisor scope's own failures do not cancel this one. */
fun CoroutineScope.childScope(context: CoroutineContext, supervisor: Boolean = true): CoroutineScope {
  val parent = coroutineContext[Job]
  return CoroutineScope(coroutineContext + context + if (supervisor) SupervisorJob(parent) else Job(parent))
}
