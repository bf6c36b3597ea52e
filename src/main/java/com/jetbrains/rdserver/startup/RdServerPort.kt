package com.jetbrains.rdserver.startup

/**
 * The port the direct connections listener binds: the first free one from [FirstAvailable.startPort] up,
 * or exactly [Fixed.port].
 */
sealed class RdServerPort {
  open class FirstAvailable(val startPort: Int) : RdServerPort() {
    companion object {
      /**
       * The default search starts at port 5990 and goes upward.
       */
      val Default: FirstAvailable = FirstAvailable(5990)
    }
  }

  class Fixed(val port: Int) : RdServerPort()
}
