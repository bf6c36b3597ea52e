// Stand-in for the protocol library: coroutine helpers of the framework (lifetime-bound launch, tasks from deferreds).
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch as launchIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Starts a coroutine that is cancelled when this lifetime ends. */
fun Lifetime.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> Unit,
): Job = launchIn(context, start, action)

/** A task that gets this deferred's value, failure or cancellation when it completes. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.toRdTask(): RdTask<T> {
  val task = RdTask<T>()
  invokeOnCompletion { error ->
    when (error) {
      null -> task.set(getCompleted())
      is CancellationException -> task.setResult(RdTaskResult.Cancelled)
      else -> task.setResult(RdTaskResult.Fault(error))
    }
  }
  return task
}
