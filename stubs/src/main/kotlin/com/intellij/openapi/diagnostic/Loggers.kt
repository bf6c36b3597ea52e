// Stand-in for the IDE platform: Kotlin helpers for loggers.
package com.intellij.openapi.diagnostic

import kotlin.coroutines.cancellation.CancellationException

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/**
 * The logger here is named by the bare class name of the caller's frame. The platform passes the
 * class itself, so its category gets a # prefix.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(Throwable().stackTrace.firstOrNull()?.className ?: "file")

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun Logger.debug(e: Throwable?, lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage(), e)
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun Logger.traceThrowable(lazyThrowable: () -> Throwable) {
  if (isTraceEnabled) trace(lazyThrowable())
}

fun rethrowControlFlowException(e: Throwable) {
  if (e is ControlFlowException || e is CancellationException) throw e
}

inline fun <T> Logger.runAndLogException(runnable: () -> T): T? =
  runCatching(runnable).getOrLogException(this)

fun <T> Result<T>.getOrLogException(logger: Logger): T? = getOrElse { e ->
  rethrowControlFlowException(e)
  logger.error(e)
  null
}
