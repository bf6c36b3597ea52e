package com.jetbrains.rdserver.lux.local

/**
 * A binder of local components, declared in plugin.xml: its [name] is what the
 * "lux.localComponents" registry value lists, [implementation] its class.
 */
class LuxBackendLocalBinderEP {
  lateinit var name: String
  lateinit var implementation: String

  val binder: LuxBackendLocalBinder by lazy {
    // The class is created on first use with this class's loader. It needs a no-argument
    // constructor and must implement LuxBackendLocalBinder.
    Class.forName(implementation, true, javaClass.classLoader).getDeclaredConstructor().newInstance() as LuxBackendLocalBinder
  }
}
