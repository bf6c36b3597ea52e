// Stand-in for the protocol library: calls and endpoints answered in process, and their tasks.
package com.jetbrains.rd.framework.impl

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.framework.util.toRdTask
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.threading.coroutines.async
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/** How long a blocking call waits: past [warnAwaitTime] ms it logs a warning, past [errorAwaitTime] ms it fails. */
class RpcTimeouts(val warnAwaitTime: Long, val errorAwaitTime: Long) {
  companion object {
    val default = RpcTimeouts(200, 3000)
    val infinite = RpcTimeouts(Long.MAX_VALUE, Long.MAX_VALUE)
  }
}

/** A task whose result is set once, by [set] or by the end of the call. */
class RdTask<T> : IRdTask<T> {
  private val done = AtomicBoolean()
  private val resultProperty = OptProperty<RdTaskResult<T>>()

  override val result: IOptPropertyView<RdTaskResult<T>> get() = resultProperty

  fun set(value: T) {
    setResult(RdTaskResult.Success(value))
  }

  internal fun setResult(value: RdTaskResult<T>): Boolean {
    if (!done.compareAndSet(false, true)) return false
    resultProperty.set(value)
    return true
  }

  override suspend fun awaitSuspending(): T {
    resultProperty.valueOrNull?.let { return it.unwrap() }
    val value = suspendCancellableCoroutine<RdTaskResult<T>> { continuation ->
      val subscription = LifetimeDefinition()
      continuation.invokeOnCancellation { subscription.terminate() }
      resultProperty.advise(subscription) { value -> if (subscription.terminate()) continuation.resume(value) }
    }
    return value.unwrap()
  }

  /** Blocks until the result is set or [timeouts] run out; null on time-out. */
  internal fun waitResult(timeouts: RpcTimeouts, what: Any): RdTaskResult<T>? {
    val latch = CountDownLatch(1)
    Lifetime.using { lifetime ->
      resultProperty.advise(lifetime) { latch.countDown() }
      if (!await(latch, timeouts.warnAwaitTime)) {
        LOG.log(LogLevel.Warn, "$what has not answered in ${timeouts.warnAwaitTime} ms", null)
        await(latch, timeouts.errorAwaitTime - minOf(timeouts.warnAwaitTime, timeouts.errorAwaitTime))
      }
    }
    return resultProperty.valueOrNull
  }

  private fun await(latch: CountDownLatch, millis: Long): Boolean =
    if (millis == Long.MAX_VALUE) latch.await().let { true } else latch.await(millis, TimeUnit.MILLISECONDS)

  override fun toString(): String = "RdTask(${resultProperty.valueOrNull ?: "pending"})"

  companion object {
    private val LOG = getLogger(RdTask::class)

    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().also { it.set(value) }

    internal fun <T> faulted(error: Throwable): RdTask<T> = RdTask<T>().also { it.setResult(RdTaskResult.Fault(error)) }
  }
}

/**
 * A model call. One side sets its handler with [set] or [setSuspend]; the other side calls it with
 * [start], [sync] or [startSuspending] on the same object. Calling before a handler is set fails.
 * On a client's protocol the handler runs under that client's id, as the host takes each client's
 * messages under its id.
 */
class RdCall<TReq, TRes> : RdReactiveBase(), IRdCall<TReq, TRes>, IRdEndpoint<TReq, TRes> {
  private class Handler<TReq, TRes>(
    val cancellationScheduler: IScheduler?,
    val handlerScheduler: IScheduler?,
    val body: (Lifetime, TReq) -> RdTask<TRes>,
  )

  @Volatile private var handler: Handler<TReq, TRes>? = null

  override fun set(cancellationScheduler: IScheduler?, handlerScheduler: IScheduler?, handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = Handler(cancellationScheduler, handlerScheduler, handler)
  }

  override fun set(cancellationScheduler: IScheduler?, handlerScheduler: IScheduler?, handler: (TReq) -> TRes) {
    set(cancellationScheduler, handlerScheduler) { _: Lifetime, request: TReq -> RdTask.fromResult(handler(request)) }
  }

  /** As a plain handler runs in the caller's call, a suspending one runs under the caller's client id (as any coroutine of a lifetime), unless [handlerContext] names one. */
  override fun setSuspend(handlerContext: CoroutineContext, start: CoroutineStart, handler: suspend (Lifetime, TReq) -> TRes) {
    set(null, null) { lifetime: Lifetime, request: TReq ->
      lifetime.async(handlerContext, start) { handler(lifetime, request) }.toRdTask()
    }
  }

  override fun start(lifetime: Lifetime, request: TReq): IRdTask<TRes> {
    val task = RdTask<TRes>()
    val current = handler
    if (current == null) {
      task.setResult(RdTaskResult.Fault(IllegalStateException("No handler is set for $this")))
      return task
    }
    val callLifetime = lifetime.createNested()
    if (callLifetime.isNotAlive) {
      task.setResult(RdTaskResult.Cancelled)
      return task
    }
    // The handler's side of the request: it ends when the call ends, or is cancelled by the caller.
    val requestLifetime = LifetimeDefinition()
    callLifetime.onTermination {
      task.setResult(RdTaskResult.Cancelled)
      val scheduler = current.cancellationScheduler
      if (scheduler == null) requestLifetime.terminate() else scheduler.queue { requestLifetime.terminate() }
    }
    task.result.advise(callLifetime) { callLifetime.terminate() }

    val run = run@{
      if (requestLifetime.isNotAlive) return@run
      val answer = try {
        current.body(requestLifetime, request)
      }
      catch (e: Throwable) {
        if (e is VirtualMachineError) throw e
        RdTask.faulted(e)
      }
      answer.result.advise(requestLifetime) { task.setResult(it) }
    }
    val clientId = (ownerProtocol?.wire as? ICodeWithMeWire)?.clientId
    val delivered = if (clientId == null) run else { -> ClientId.withClientId(clientId, run) }
    val scheduler = current.handlerScheduler
    if (scheduler == null) delivered() else scheduler.queue(delivered)
    return task
  }

  override fun sync(request: TReq, timeouts: RpcTimeouts): TRes {
    val lifetime = LifetimeDefinition()
    try {
      val task = start(lifetime, request) as RdTask<TRes>
      val result = task.waitResult(timeouts, this)
                   ?: throw TimeoutException("$this has not answered in ${timeouts.errorAwaitTime} ms")
      return result.unwrap()
    }
    finally {
      lifetime.terminate()
    }
  }

  override suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    val callLifetime = lifetime.createNested()
    try {
      return start(callLifetime, request).awaitSuspending()
    }
    finally {
      callLifetime.terminate()
    }
  }

  override suspend fun startSuspending(request: TReq): TRes = startSuspending(Lifetime.Eternal, request)

  override fun deepClone(): RdCall<TReq, TRes> = RdCall()

  override fun toString(): String = "RdCall(${if (handler == null) "no handler" else "handled"})"
}
