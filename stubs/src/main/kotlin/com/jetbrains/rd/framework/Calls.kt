// Stand-in for the protocol library: call and endpoint interfaces, tasks and their results.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.CoroutineStart
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** How a call ended. */
sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>() {
    override fun toString(): String = "Success($value)"
  }

  object Cancelled : RdTaskResult<Nothing>() {
    override fun toString(): String = "Cancelled"
  }

  class Fault(val error: Throwable) : RdTaskResult<Nothing>() {
    val reasonTypeFqn: String get() = error.javaClass.name
    val reasonMessage: String get() = error.message ?: error.javaClass.simpleName
    val reasonAsText: String get() = error.stackTraceToString()
    override fun toString(): String = "Fault($reasonTypeFqn: $reasonMessage)"
  }

  /** The value, or the failure as an exception: [RdFault] for a fault, a cancellation for [Cancelled]. */
  fun unwrap(): T = when (this) {
    is Success -> value
    is Cancelled -> throw kotlinx.coroutines.CancellationException("Call was cancelled")
    is Fault -> throw RdFault(this)
  }
}

/** The failure of a call's handler, as seen by the caller. */
class RdFault(val fault: RdTaskResult.Fault) : Exception(fault.reasonMessage, fault.error) {
  val reasonTypeFqn: String get() = fault.reasonTypeFqn
}

/** A pending call result; [result] gets a value once, when the call ends. */
interface IRdTask<out T> {
  val result: IOptPropertyView<RdTaskResult<T>>

  /** Suspends until the call ends and returns its value (see [RdTaskResult.unwrap]). */
  suspend fun awaitSuspending(): T
}

/** The calling side of a call. */
interface IRdCall<in TReq, out TRes> {
  /** Blocks until the handler answers, up to the error time of [timeouts]. */
  fun sync(request: TReq, timeouts: RpcTimeouts = RpcTimeouts.default): TRes

  /** Starts the call; ending [lifetime] before the answer cancels it. */
  fun start(lifetime: Lifetime, request: TReq): IRdTask<TRes>

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes
  suspend fun startSuspending(request: TReq): TRes
}

/** The answering side of a call. A new handler replaces the previous one. */
interface IRdEndpoint<TReq, TRes> {
  /** Sets a handler that answers with a task; it gets the lifetime of the request. */
  fun set(cancellationScheduler: IScheduler? = null, handlerScheduler: IScheduler? = null, handler: (Lifetime, TReq) -> RdTask<TRes>)

  /** Sets a handler that answers at once. */
  fun set(cancellationScheduler: IScheduler? = null, handlerScheduler: IScheduler? = null, handler: (TReq) -> TRes)

  /** Sets a suspending handler, run in [handlerContext] within the lifetime of the request. */
  fun setSuspend(
    handlerContext: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    handler: suspend (Lifetime, TReq) -> TRes,
  )
}
