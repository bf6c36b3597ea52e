// Stand-in for fleet's utilities: a logger with lazily built messages.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(val jul: Logger) {
  inline fun trace(message: () -> Any?) {
    if (jul.isLoggable(Level.FINEST)) jul.finest(message().toString())
  }

  fun warn(message: Any?) = jul.warning(message.toString())
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}
