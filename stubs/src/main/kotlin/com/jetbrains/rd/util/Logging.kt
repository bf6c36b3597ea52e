// Stand-in for the protocol library: its logger.
package com.jetbrains.rd.util

import kotlin.reflect.KClass

enum class LogLevel(internal val julLevel: java.util.logging.Level) {
  Trace(java.util.logging.Level.FINEST),
  Debug(java.util.logging.Level.FINE),
  Info(java.util.logging.Level.INFO),
  Warn(java.util.logging.Level.WARNING),
  Error(java.util.logging.Level.SEVERE),
  Fatal(java.util.logging.Level.SEVERE),
}

interface Logger {
  fun log(level: LogLevel, message: Any?, throwable: Throwable?)
  fun isEnabled(level: LogLevel): Boolean
}

private class JulLogger(name: String) : Logger {
  private val delegate = java.util.logging.Logger.getLogger(name)

  override fun isEnabled(level: LogLevel): Boolean = delegate.isLoggable(level.julLevel)

  override fun log(level: LogLevel, message: Any?, throwable: Throwable?) {
    if (isEnabled(level)) delegate.log(level.julLevel, message?.toString() ?: "null", throwable)
  }
}

/**
 * This stub always logs through java.util.logging, whereas rd first asks its registered logger
 * factory for the logger.
 */
fun getLogger(clazz: KClass<*>): Logger = JulLogger(clazz.java.name)
fun getLogger(name: String): Logger = JulLogger(name)
inline fun <reified T> getLogger(): Logger = getLogger(T::class)

inline fun Logger.trace(message: () -> Any?) {
  if (isEnabled(LogLevel.Trace)) log(LogLevel.Trace, message(), null)
}

inline fun Logger.error(message: () -> Any?) {
  if (isEnabled(LogLevel.Error)) log(LogLevel.Error, message(), null)
}
